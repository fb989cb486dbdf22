package tv.own.owntv.core;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int owntv_icon_bg_board=0x7f06004b;

    public static int owntv_icon_bg_cobalt=0x7f06004c;

    public static int owntv_icon_bg_eggshell=0x7f06004d;

    public static int owntv_icon_bg_olive=0x7f06004e;

    public static int owntv_icon_bg_olive_cream=0x7f06004f;

    public static int owntv_icon_bg_petrol=0x7f060050;

    public static int owntv_icon_bg_pixel=0x7f060051;

    public static int owntv_icon_bg_sunflower=0x7f060052;

    public static int owntv_icon_bg_tomato=0x7f060053;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int owntv_banner_board=0x7f080145;

    public static int owntv_banner_cobalt=0x7f080146;

    public static int owntv_banner_eggshell=0x7f080147;

    public static int owntv_banner_olive=0x7f080148;

    public static int owntv_banner_olive_cream=0x7f080149;

    public static int owntv_banner_petrol=0x7f08014a;

    public static int owntv_banner_pixel=0x7f08014b;

    public static int owntv_banner_sunflower=0x7f08014c;

    public static int owntv_banner_tomato=0x7f08014d;

    public static int owntv_icon_monochrome=0x7f08014e;

    public static int owntv_mark_board=0x7f08014f;

    public static int owntv_mark_cobalt=0x7f080150;

    public static int owntv_mark_eggshell=0x7f080151;

    public static int owntv_mark_olive=0x7f080152;

    public static int owntv_mark_olive_cream=0x7f080153;

    public static int owntv_mark_petrol=0x7f080154;

    public static int owntv_mark_pixel=0x7f080155;

    public static int owntv_mark_play=0x7f080156;

    public static int owntv_mark_play_small=0x7f080157;

    public static int owntv_mark_small_board=0x7f080158;

    public static int owntv_mark_small_cobalt=0x7f080159;

    public static int owntv_mark_small_eggshell=0x7f08015a;

    public static int owntv_mark_small_olive=0x7f08015b;

    public static int owntv_mark_small_olive_cream=0x7f08015c;

    public static int owntv_mark_small_petrol=0x7f08015d;

    public static int owntv_mark_small_pixel=0x7f08015e;

    public static int owntv_mark_small_sunflower=0x7f08015f;

    public static int owntv_mark_small_tomato=0x7f080160;

    public static int owntv_mark_sunflower=0x7f080161;

    public static int owntv_mark_tomato=0x7f080162;

    public static int owntv_notification=0x7f080163;

    public static int owntv_splash_board=0x7f080164;

    public static int owntv_splash_cobalt=0x7f080165;

    public static int owntv_splash_eggshell=0x7f080166;

    public static int owntv_splash_name_board=0x7f080167;

    public static int owntv_splash_name_cobalt=0x7f080168;

    public static int owntv_splash_name_eggshell=0x7f080169;

    public static int owntv_splash_name_olive=0x7f08016a;

    public static int owntv_splash_name_olive_cream=0x7f08016b;

    public static int owntv_splash_name_petrol=0x7f08016c;

    public static int owntv_splash_name_pixel=0x7f08016d;

    public static int owntv_splash_name_sunflower=0x7f08016e;

    public static int owntv_splash_name_tomato=0x7f08016f;

    public static int owntv_splash_olive=0x7f080170;

    public static int owntv_splash_olive_cream=0x7f080171;

    public static int owntv_splash_petrol=0x7f080172;

    public static int owntv_splash_pixel=0x7f080173;

    public static int owntv_splash_static_board=0x7f080174;

    public static int owntv_splash_static_cobalt=0x7f080175;

    public static int owntv_splash_static_eggshell=0x7f080176;

    public static int owntv_splash_static_olive=0x7f080177;

    public static int owntv_splash_static_olive_cream=0x7f080178;

    public static int owntv_splash_static_petrol=0x7f080179;

    public static int owntv_splash_static_pixel=0x7f08017a;

    public static int owntv_splash_static_sunflower=0x7f08017b;

    public static int owntv_splash_static_tomato=0x7f08017c;

    public static int owntv_splash_sunflower=0x7f08017d;

    public static int owntv_splash_tomato=0x7f08017e;

    public static int owntv_wordmark_own=0x7f080180;

    public static int owntv_wordmark_tv=0x7f080181;
  }

  public static final class font {
    private font() {
    }

    public static int lora_variable=0x7f090003;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int owntv_icon_board=0x7f0e0000;

    public static int owntv_icon_board_foreground=0x7f0e0001;

    public static int owntv_icon_cobalt=0x7f0e0002;

    public static int owntv_icon_cobalt_foreground=0x7f0e0003;

    public static int owntv_icon_eggshell=0x7f0e0004;

    public static int owntv_icon_eggshell_foreground=0x7f0e0005;

    public static int owntv_icon_olive=0x7f0e0006;

    public static int owntv_icon_olive_cream=0x7f0e0007;

    public static int owntv_icon_olive_cream_foreground=0x7f0e0008;

    public static int owntv_icon_olive_foreground=0x7f0e0009;

    public static int owntv_icon_petrol=0x7f0e000a;

    public static int owntv_icon_petrol_foreground=0x7f0e000b;

    public static int owntv_icon_pixel=0x7f0e000c;

    public static int owntv_icon_pixel_foreground=0x7f0e000d;

    public static int owntv_icon_sunflower=0x7f0e000e;

    public static int owntv_icon_sunflower_foreground=0x7f0e000f;

    public static int owntv_icon_tomato=0x7f0e0010;

    public static int owntv_icon_tomato_foreground=0x7f0e0011;
  }

  public static final class plurals {
    private plurals() {
    }

    public static int content_category_restore_hidden=0x7f0f0000;

    public static int content_category_restore_moved=0x7f0f0001;

    public static int content_count_movies=0x7f0f0002;

    public static int content_downloading_items=0x7f0f0003;

    public static int content_epg_auto_matched_applied=0x7f0f0004;

    public static int content_epg_auto_matched_no_review=0x7f0f0005;

    public static int content_epg_auto_matched_review=0x7f0f0006;

    public static int content_epg_channels_matched=0x7f0f0007;

    public static int content_epg_review_count=0x7f0f0008;

    public static int content_live_channel_count=0x7f0f0009;

    public static int content_paused_items=0x7f0f000a;

    public static int content_queued_items=0x7f0f000b;

    public static int content_vod_series_count=0x7f0f000c;

    public static int content_vod_title_count=0x7f0f000d;

    public static int home_last_watched_days=0x7f0f0010;

    public static int home_last_watched_hours=0x7f0f0011;

    public static int home_last_watched_minutes=0x7f0f0012;

    public static int home_trending_seasons=0x7f0f0013;

    public static int more_about_languages=0x7f0f0014;

    public static int more_count_favorites=0x7f0f0015;

    public static int more_count_history=0x7f0f0016;

    public static int more_downloads_running_count=0x7f0f0017;

    public static int more_playlist_count=0x7f0f0018;

    public static int more_settings_pinned_count=0x7f0f0019;

    public static int multiview_refused_all_in_use=0x7f0f001a;

    public static int multiview_refused_all_in_use_recording=0x7f0f001b;

    public static int player_audio_channels=0x7f0f001c;

    public static int player_stream_dropped_frames=0x7f0f001d;

    public static int player_subtitles_download_count=0x7f0f001e;

    public static int player_subtitles_remaining=0x7f0f001f;

    public static int player_subtitles_remaining_count=0x7f0f0020;

    public static int player_subtitles_remaining_reset=0x7f0f0021;

    public static int player_subtitles_remaining_short=0x7f0f0022;

    public static int recording_card_count=0x7f0f0023;

    public static int recording_minutes=0x7f0f0024;

    public static int search_all_channels=0x7f0f0025;

    public static int search_result_count=0x7f0f0026;

    public static int settings_allowance_value=0x7f0f0027;

    public static int settings_backup_restored=0x7f0f0028;

    public static int settings_backup_skipped_sources=0x7f0f0029;

    public static int settings_bulk_rename_duplicates_count=0x7f0f002a;

    public static int settings_bulk_rename_selected=0x7f0f002b;

    public static int settings_bulk_rename_unchanged_count=0x7f0f002c;

    public static int settings_bulk_rename_will_change=0x7f0f002d;

    public static int settings_catchup_supported=0x7f0f002e;

    public static int settings_customize_categories_count=0x7f0f002f;

    public static int settings_customize_hidden_count=0x7f0f0030;

    public static int settings_customize_move_items_selected=0x7f0f0031;

    public static int settings_customize_range_selected=0x7f0f0032;

    public static int settings_customize_selected_categories=0x7f0f0033;

    public static int settings_customize_selected_items=0x7f0f0034;

    public static int settings_epg_feed_count=0x7f0f0035;

    public static int settings_epg_guide_days_value=0x7f0f0036;

    public static int settings_epg_line_catchup=0x7f0f0037;

    public static int settings_epg_line_programmes=0x7f0f0038;

    public static int settings_epg_sources_catchup=0x7f0f0039;

    public static int settings_epg_sources_status_count_channels=0x7f0f003a;

    public static int settings_epg_sources_status_count_programmes=0x7f0f003b;

    public static int settings_help_language=0x7f0f003c;

    public static int settings_home_row_count=0x7f0f003d;

    public static int settings_home_rows_count=0x7f0f003e;

    public static int settings_live_preroll_overrides=0x7f0f003f;

    public static int settings_match_count=0x7f0f0040;

    public static int settings_nav_hide_after_seconds=0x7f0f0041;

    public static int settings_profile_count=0x7f0f0042;

    public static int settings_reset_player_choices_count=0x7f0f0043;

    public static int settings_setting_count=0x7f0f0044;

    public static int settings_sources_count=0x7f0f0045;

    public static int settings_sources_refresh_days=0x7f0f0046;

    public static int settings_subtitle_file_count=0x7f0f0047;

    public static int settings_subtitles_downloaded_count=0x7f0f0048;

    public static int settings_trending_status_below_threshold=0x7f0f0049;

    public static int settings_trending_status_showing=0x7f0f004a;

    public static int settings_trending_status_showing_refresh_failed=0x7f0f004b;

    public static int setup_add_selected_playlists=0x7f0f004c;

    public static int setup_languages_all=0x7f0f004d;

    public static int setup_restored_items=0x7f0f004e;

    public static int setup_skipped_sources=0x7f0f004f;

    public static int shell_rail_detail_downloads=0x7f0f0050;

    public static int sports_auto_rebuild_hours=0x7f0f0051;

    public static int sports_calendar_refresh_days=0x7f0f0052;

    public static int sports_hidden=0x7f0f0053;

    public static int sports_hub_live=0x7f0f0054;

    public static int sports_hub_matches=0x7f0f0055;

    public static int sports_league_count=0x7f0f0056;

    public static int sports_remembered_summary=0x7f0f0057;

    public static int sports_reminder_on_more=0x7f0f0058;

    public static int sports_reminder_title=0x7f0f0059;

    public static int sports_show_channels=0x7f0f005a;

    public static int sports_watch_live_count=0x7f0f005b;

    public static int sports_watched_matches=0x7f0f005c;

    public static int sync_categories_added=0x7f0f005d;

    public static int sync_categories_removed=0x7f0f005e;

    public static int sync_count_channels=0x7f0f005f;

    public static int sync_count_epg=0x7f0f0060;

    public static int sync_count_movies=0x7f0f0061;

    public static int sync_count_series=0x7f0f0062;

    public static int sync_status_more=0x7f0f0063;

    public static int sync_status_trending_below_minimum=0x7f0f0064;

    public static int sync_status_trending_building=0x7f0f0065;

    public static int sync_status_trending_publishing=0x7f0f0066;

    public static int sync_status_trending_ready=0x7f0f0067;

    public static int sync_status_trending_received=0x7f0f0068;

    public static int sync_warning_catalog_shrink=0x7f0f0069;

    public static int sync_warning_page_failures=0x7f0f006a;
  }

  public static final class raw {
    private raw() {
    }

    public static int isrg_extra_roots=0x7f100001;
  }

  public static final class string {
    public static int app_icon_board=0x7f11001e;

    public static int app_icon_cobalt=0x7f11001f;

    public static int app_icon_eggshell=0x7f110020;

    public static int app_icon_olive=0x7f110021;

    public static int app_icon_olive_cream=0x7f110022;

    public static int app_icon_petrol=0x7f110023;

    public static int app_icon_pixel=0x7f110024;

    public static int app_icon_restart_message=0x7f110025;

    public static int app_icon_restart_now=0x7f110026;

    public static int app_icon_restart_title=0x7f110027;

    public static int app_icon_sunflower=0x7f110028;

    public static int app_icon_tomato=0x7f110029;

    public static int app_name=0x7f11002a;

    public static int common_back=0x7f110034;

    public static int common_cancel=0x7f110035;

    public static int common_cast=0x7f110036;

    public static int common_clear=0x7f110037;

    public static int common_create=0x7f110038;

    public static int common_delete=0x7f110039;

    public static int common_dismiss=0x7f11003a;

    public static int common_done=0x7f11003b;

    public static int common_edit=0x7f11003c;

    public static int common_exit=0x7f11003d;

    public static int common_hide=0x7f11003e;

    public static int common_minus=0x7f11003f;

    public static int common_minutes=0x7f110040;

    public static int common_name=0x7f110041;

    public static int common_nav_downloads=0x7f110042;

    public static int common_nav_guide=0x7f110043;

    public static int common_nav_guide_short=0x7f110044;

    public static int common_nav_home=0x7f110045;

    public static int common_nav_library=0x7f110046;

    public static int common_nav_live_tv=0x7f110047;

    public static int common_nav_more=0x7f110048;

    public static int common_nav_movies=0x7f110049;

    public static int common_nav_search=0x7f11004a;

    public static int common_nav_series=0x7f11004b;

    public static int common_nav_settings=0x7f11004c;

    public static int common_never=0x7f11004d;

    public static int common_number_grouped=0x7f11004e;

    public static int common_off=0x7f11004f;

    public static int common_ok=0x7f110050;

    public static int common_on=0x7f110051;

    public static int common_own_tv_user=0x7f110052;

    public static int common_percent=0x7f110053;

    public static int common_plus=0x7f110054;

    public static int common_proxy=0x7f110055;

    public static int common_qr_code_companion_url=0x7f110056;

    public static int common_reset=0x7f110057;

    public static int common_resume=0x7f110058;

    public static int common_resume_position=0x7f110059;

    public static int common_resume_prompt=0x7f11005a;

    public static int common_retry=0x7f11005b;

    public static int common_save=0x7f11005c;

    public static int common_search=0x7f11005d;

    public static int common_search_hint=0x7f11005e;

    public static int common_share=0x7f11005f;

    public static int common_show=0x7f110060;

    public static int common_size_gb=0x7f110061;

    public static int common_size_mb=0x7f110062;

    public static int common_start_over=0x7f110063;

    public static int common_stepper_minus=0x7f110064;

    public static int common_stepper_plus=0x7f110065;

    public static int common_timestamp_hours=0x7f110066;

    public static int common_timestamp_minutes=0x7f110067;

    public static int common_title=0x7f110068;

    public static int common_weather_degrees_city=0x7f110069;

    public static int companion_add_description=0x7f11006a;

    public static int companion_add_heading=0x7f11006b;

    public static int companion_add_page_title=0x7f11006c;

    public static int companion_backup_description=0x7f11006d;

    public static int companion_backup_file=0x7f11006e;

    public static int companion_backup_heading=0x7f11006f;

    public static int companion_backup_page_title=0x7f110070;

    public static int companion_choose_backup=0x7f110071;

    public static int companion_choose_image=0x7f110072;

    public static int companion_continue=0x7f110073;

    public static int companion_could_not_reach=0x7f110074;

    public static int companion_could_not_read=0x7f110075;

    public static int companion_default_playlist=0x7f110076;

    public static int companion_download_backup=0x7f110077;

    public static int companion_download_description=0x7f110078;

    public static int companion_download_heading=0x7f110079;

    public static int companion_download_page_title=0x7f11007a;

    public static int companion_error_backup_too_large=0x7f11007b;

    public static int companion_error_bad_request=0x7f11007c;

    public static int companion_error_body_too_large=0x7f11007d;

    public static int companion_error_empty_backup=0x7f11007e;

    public static int companion_error_image_too_large=0x7f11007f;

    public static int companion_error_invalid_image=0x7f110080;

    public static int companion_error_missing_fields=0x7f110081;

    public static int companion_error_no_backup=0x7f110082;

    public static int companion_error_not_found=0x7f110083;

    public static int companion_error_pair_failed=0x7f110084;

    public static int companion_error_unauthorized=0x7f110085;

    public static int companion_image_description=0x7f110086;

    public static int companion_image_file=0x7f110087;

    public static int companion_image_heading=0x7f110088;

    public static int companion_image_page_title=0x7f110089;

    public static int companion_image_too_large=0x7f11008a;

    public static int companion_open_subtitles_description=0x7f11008b;

    public static int companion_pin_aria=0x7f11008c;

    public static int companion_pin_description=0x7f11008d;

    public static int companion_pin_heading=0x7f11008e;

    public static int companion_pin_mismatch=0x7f11008f;

    public static int companion_pin_page_title=0x7f110090;

    public static int companion_pin_placeholder=0x7f110091;

    public static int companion_playlist_file=0x7f110092;

    public static int companion_playlist_url_or_file=0x7f110093;

    public static int companion_saved_backup_body=0x7f110094;

    public static int companion_saved_backup_link=0x7f110095;

    public static int companion_saved_heading=0x7f110096;

    public static int companion_saved_image_body=0x7f110097;

    public static int companion_saved_image_link=0x7f110098;

    public static int companion_saved_page_title=0x7f110099;

    public static int companion_saved_send_another=0x7f11009a;

    public static int companion_saved_source_body=0x7f11009b;

    public static int companion_send_to_tv=0x7f11009c;

    public static int companion_sending=0x7f11009d;

    public static int companion_service_config_again=0x7f11009e;

    public static int companion_service_config_empty=0x7f11009f;

    public static int companion_service_config_empty_account=0x7f1100a0;

    public static int companion_service_config_invalid_credentials=0x7f1100a1;

    public static int companion_service_config_invalid_key=0x7f1100a2;

    public static int companion_service_config_invalid_url=0x7f1100a3;

    public static int companion_service_config_sent=0x7f1100a4;

    public static int companion_sync_stalker_hint=0x7f1100a5;

    public static int companion_sync_xtream_hint=0x7f1100a6;

    public static int companion_upload_failed=0x7f1100a7;

    public static int content_action_last_channel=0x7f1100a8;

    public static int content_action_next_episode=0x7f1100a9;

    public static int content_action_play=0x7f1100aa;

    public static int content_action_resume=0x7f1100ab;

    public static int content_add_favourite=0x7f1100ac;

    public static int content_add_source=0x7f1100ad;

    public static int content_all_playlists=0x7f1100ae;

    public static int content_already_downloaded=0x7f1100af;

    public static int content_archive_playing=0x7f1100b0;

    public static int content_archive_then=0x7f1100b1;

    public static int content_avatar_picker_title=0x7f1100b2;

    public static int content_catchup=0x7f1100b3;

    public static int content_catchup_empty=0x7f1100b4;

    public static int content_catchup_jump=0x7f1100b5;

    public static int content_catchup_jump_exact=0x7f1100b6;

    public static int content_catchup_jump_hint=0x7f1100b7;

    public static int content_catchup_jump_prompt=0x7f1100b8;

    public static int content_catchup_prompt=0x7f1100b9;

    public static int content_catchup_title=0x7f1100ba;

    public static int content_category_all_channels=0x7f1100bb;

    public static int content_category_all_movies=0x7f1100bc;

    public static int content_category_all_series=0x7f1100bd;

    public static int content_category_browser_title=0x7f1100be;

    public static int content_category_favorites=0x7f1100bf;

    public static int content_category_history=0x7f1100c0;

    public static int content_category_recently_watched=0x7f1100c1;

    public static int content_category_restore_custom=0x7f1100c2;

    public static int content_category_restore_nothing=0x7f1100c3;

    public static int content_category_restore_order=0x7f1100c4;

    public static int content_category_restore_playlist=0x7f1100c5;

    public static int content_category_restore_question=0x7f1100c6;

    public static int content_channel_overlay_title=0x7f1100c7;

    public static int content_clear_match=0x7f1100c8;

    public static int content_clock_current=0x7f1100c9;

    public static int content_clock_programme=0x7f1100ca;

    public static int content_close=0x7f1100cb;

    public static int content_delete_subtitles=0x7f1100cc;

    public static int content_download=0x7f1100cd;

    public static int content_download_all_episodes=0x7f1100ce;

    public static int content_download_season=0x7f1100cf;

    public static int content_download_watch_ask=0x7f1100d0;

    public static int content_download_watch_body=0x7f1100d1;

    public static int content_download_watch_keep=0x7f1100d2;

    public static int content_download_watch_pause=0x7f1100d3;

    public static int content_download_watch_remember=0x7f1100d4;

    public static int content_download_watch_setting=0x7f1100d5;

    public static int content_download_watch_setting_description=0x7f1100d6;

    public static int content_download_watch_title=0x7f1100d7;

    public static int content_download_watch_watch=0x7f1100d8;

    public static int content_downloads_empty=0x7f1100d9;

    public static int content_downloads_external=0x7f1100da;

    public static int content_downloads_failed_group=0x7f1100db;

    public static int content_downloads_file_missing=0x7f1100dc;

    public static int content_downloads_group_downloading=0x7f1100dd;

    public static int content_downloads_group_on_phone=0x7f1100de;

    public static int content_downloads_group_on_tv=0x7f1100df;

    public static int content_downloads_options=0x7f1100e0;

    public static int content_downloads_pause=0x7f1100e1;

    public static int content_downloads_paused=0x7f1100e2;

    public static int content_downloads_play=0x7f1100e3;

    public static int content_downloads_queued=0x7f1100e4;

    public static int content_downloads_ready=0x7f1100e5;

    public static int content_downloads_ready_short=0x7f1100e6;

    public static int content_downloads_reason_account_busy=0x7f1100e7;

    public static int content_downloads_reason_connection_lost=0x7f1100e8;

    public static int content_downloads_reason_folder=0x7f1100e9;

    public static int content_downloads_reason_http=0x7f1100ea;

    public static int content_downloads_reason_no_space=0x7f1100eb;
  }
}
