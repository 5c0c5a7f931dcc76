package com.dorrelix.cypress.resources;

public final class R {
    private R() {}
    
    public static final class string {
        private string() {}
        public static final int default_web_client_id = 2131296276;
        public static final int gcm_defaultSenderId = 2131296279;
        public static final int google_app_id = 2131296281;
    }
}
