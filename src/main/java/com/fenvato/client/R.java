package com.fenvato.client;

public final class R {
	private R() {
	}

	public static final class drawable {
		private drawable() {
		}

		public static int ic_stat_fenvato = 2130968597;
		public static int icon = 2130968598;
		public static int ouya_icon = 2130968611;
	}

	public static final class string {
		private string() {
		}

		public static int gcm_defaultSenderId = 2131296275;
		public static int google_api_key = 2131296276;
		public static int google_app_id = 2131296277;
		public static int project_id = 2131296278;
	}

	public static final class color {
		private color() {
		}

		public static int fenvato_notification = 2130837504;
	}
}
