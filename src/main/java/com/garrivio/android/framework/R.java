package com.garrivio.android.framework;

//* Automatically generated fields. Do not touch.
public final class R {
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f06000d;
		public static final int activity_vertical_margin = 0x7f06000e;
	}
	
	public static final class drawable {
		public static final int framework_ic_action_back = 0x7f020020;
		public static final int framework_ic_action_pause = 0x7f020021;
		public static final int framework_ic_action_play = 0x7f020022;
		public static final int framework_ic_action_replay = 0x7f020023;
		public static final int framework_ic_action_share = 0x7f020024;
		public static final int framework_ic_crosshair = 0x7f020025;
		public static final int framework_ic_gradient_from_bottom = 0x7f020026;
		public static final int framework_ic_gradient_from_top = 0x7f020027;
	}
	
	public static final class id {
		public static final int framework_activity_ar_video_layout = 0x7f05002b;
		public static final int framework_activity_ar_video_opengl_frame_layout = 0x7f05002c;
		public static final int framework_activity_ar_video_ui_frame_layout = 0x7f05002d;
		public static final int framework_activity_ar_video_ui_layout = 0x7f05003a;
		public static final int framework_activity_ar_video_ui_crosshair_imageview = 0x7f05003b;
		public static final int framework_activity_ar_video_fullscreen_layout = 0x7f05002e;
		public static final int framework_activity_ar_video_fullscreen_videoview = 0x7f05002f;
		public static final int framework_activity_ar_video_fullscreen_top_layout = 0x7f050030;
		public static final int framework_activity_ar_video_fullscreen_botom_layout = 0x7f050031;
		public static final int framework_activity_ar_video_fullscreen_webview_layout = 0x7f050032;
		public static final int framework_activity_ar_video_fullscreen_webview_title_layout = 0x7f050033;
		public static final int framework_activity_ar_video_fullscreen_webview_title_left_progressbar = 0x7f050034;
		public static final int framework_activity_ar_video_fullscreen_webview_title_textview = 0x7f050035;
		public static final int framework_activity_ar_video_fullscreen_webview_title_right_progressbar = 0x7f050036;
		public static final int framework_activity_ar_video_fullscreen_webview = 0x7f050037;
		public static final int framework_activity_ar_video_splash_layout = 0x7f050038;
		public static final int framework_activity_ar_video_splash_progressbar = 0x7f050039;
		public static final int framework_setup_ui_layout = 0x7f050042;
		public static final int framework_setup_ui_component_layout = 0x7f050043;
		public static final int framework_setup_ui_component_status_textview = 0x7f050044;
		public static final int framework_setup_ui_component_progressbar = 0x7f050045;
		public static final int framework_setup_ui_component_progress_textview = 0x7f050046;
		public static final int framework_activity_ar_video_fullscreen_play_imageview = 0x7f05003c;
		public static final int framework_activity_ar_video_fullscreen_pause_imageview = 0x7f05003d;
		public static final int framework_activity_ar_video_fullscreen_seekbar = 0x7f05003e;
		public static final int framework_activity_ar_video_fullscreen_replay_imageview = 0x7f05003f;
		public static final int framework_activity_ar_video_fullscreen_back_imageview = 0x7f050040;
		public static final int framework_activity_ar_video_fullscreen_share_imageview = 0x7f050041;
	}
	
	public static final class string {
		public static final int app_name = 0x7f08001c;
	}
	
	public static final class style {
		public static final int BaseWindowAnimation = 0x7f090003;
		public static final int AppBaseTheme = 0x7f090004;
		public static final int AppBaseFullscreenTheme = 0x7f090005;
		public static final int CustomDialogTheme = 0x7f090006;
	}
	
	public static final class layout {
		public static final int framework_activity_ar_video = 0x7f030010;
		public static final int framework_activity_ar_video_fullscreen = 0x7f030011;
		public static final int framework_activity_ar_video_splash = 0x7f030012;
		public static final int framework_activity_ar_video_ui = 0x7f030013;
		public static final int framework_layout_ar_video_fullscreen_bottom = 0x7f030014;
		public static final int framework_layout_ar_video_fullscreen_top = 0x7f030015;
		public static final int framework_layout_setup_ui = 0x7f030016;
	}
	
	public static final class anim {
		public static final int activity_close_enter = 0x7f040000;
		public static final int activity_close_exit = 0x7f040001;
		public static final int activity_open_enter = 0x7f040002;
		public static final int activity_open_exit = 0x7f040003;
		public static final int fade_in = 0x7f040004;
		public static final int fade_out = 0x7f040005;
	}
}
//* Automatically generated fields. Do not touch.
