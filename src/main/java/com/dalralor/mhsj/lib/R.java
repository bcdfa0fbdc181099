package com.dalralor.mhsj.lib;

public final class R {
    public static final class anim {
        public static final int progress_anim = 2130968578;
    }

    public static final class array {
        public static final int game_tips = 2131296256;
    }

    public static final class drawable {
        public static final int back1 = 2130837505;
        public static final int back2 = 2130837506;
        public static final int bg = 2130837508;
        public static final int bg_loading = 2130837528;
        public static final int bg_network_error = 2130837529;
        public static final int ic_progress = 2130837581;
        public static final int image1 = 2130837622;
        public static final int image2 = 2130837623;
        public static final int image3 = 2130837624;
        public static final int image4 = 2130837625;
        public static final int image5 = 2130837626;
        public static final int loading = 2130837636;
        public static final int logo = 2130837638;
        public static final int my_progress = 2130837641;
        public static final int progress1 = 2130837644;
        public static final int progress2 = 2130837645;
        public static final int progress3 = 2130837646;
    }

    public static final class id {
        public static final int bottom_layout = 2131361794;
        public static final int game_gl_surfaceview = 2131361835;
        public static final int image_custom_progress = 2131361827;
        public static final int image_view = 2131361934;
        public static final int imageview_game = 2131361837;
        public static final int imageview_network_error = 2131361914;
        public static final int imageview_splashview = 2131361943;
        public static final int layout_back = 2131361793;
        public static final int layout_custom_progress = 2131361825;
        public static final int mem_info_text = 2131361836;
        public static final int progress_back = 2131361795;
        public static final int progressview_main = 2131361792;
        public static final int splashview_main = 2131361798;
        public static final int textField = 2131361834;
        public static final int text_custom_progress = 2131361826;
        public static final int textview_loading_content = 2131361797;
        public static final int textview_title = 2131361935;
        public static final int textview_title_1 = 2131361936;
        public static final int update_progress_bar = 2131361796;
    }

    public static final class layout {
        public static final int act_main = 2130903040;
        public static final int custom_progress = 2130903049;
        public static final int game = 2130903052;
        public static final int network_error = 2130903061;
        public static final int view_imagesplay = 2130903067;
        public static final int view_splash = 2130903069;
    }

    public static final class string {
        public static final int app_name = 2131165184;
        public static final int cancel = 2131165252;
        public static final int check_update = 2131165279;
        public static final int check_version = 2131165280;
        public static final int confirm = 2131165251;
        public static final int continue_ = 2131165290;
        public static final int download_fatal_error = 2131165283;
        public static final int exit = 2131165287;
        public static final int exit_game = 2131165277;
        public static final int install_fatal_error = 2131165286;
        public static final int message_get_orderid = 2131165297;
        public static final int message_get_remote_info = 2131165298;
        public static final int message_get_server_list = 2131165299;
        public static final int message_start = 2131165300;
        public static final int network_error = 2131165292;
        public static final int network_notify = 2131165293;
        public static final int new_version_msg = 2131165302;
        public static final int new_version_title = 2131165301;
        public static final int no_space_notify = 2131165295;
        public static final int not_now = 2131165278;
        public static final int notify = 2131165289;
        public static final int notify_download_error = 2131165282;
        public static final int notify_recovery = 2131165294;
        public static final int setting = 2131165288;
        public static final int setting_network = 2131165291;
        public static final int title_get_orderid = 2131165296;
        public static final int update_apk = 2131165303;
        public static final int update_fatal_error = 2131165285;
        public static final int update_res = 2131165281;
        public static final int verify_failed = 2131165284;
        public static final int waiting = 2131165304;
    }
}
