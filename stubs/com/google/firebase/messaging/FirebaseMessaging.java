/*
 * Topics are only recorded; Firebase's subscribeToTopic returns a Task, this one void.
 */
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Firebase Cloud Messaging's entry point, which needs Google Play services and
 * Google's servers: it keeps the topics subscribed to.
 */
public class FirebaseMessaging {
	private static FirebaseMessaging instance;
	private final Set<String> topics = new LinkedHashSet<>();

	public static synchronized FirebaseMessaging getInstance() {
		if (instance == null) {
			instance = new FirebaseMessaging();
		}
		return instance;
	}

	public synchronized void subscribeToTopic(String topic) {
		topics.add(topic);
	}

	public synchronized Set<String> getTopics() {
		return new LinkedHashSet<>(topics);
	}
}
