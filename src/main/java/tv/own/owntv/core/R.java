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

    public static int content_downloads_reason_not_found=0x7f1100ec;

    public static int content_downloads_reason_paused_watching=0x7f1100ed;

    public static int content_downloads_reason_refused=0x7f1100ee;

    public static int content_downloads_reason_server_error=0x7f1100ef;

    public static int content_downloads_reason_too_large=0x7f1100f0;

    public static int content_downloads_reason_waiting_watching=0x7f1100f1;

    public static int content_downloads_reason_with_code=0x7f1100f2;

    public static int content_key_watch=0x7f1100f3;

    public static int player_zoom_fill_crop=0x7f1100f4;

    public static int player_zoom_fit_screen=0x7f1100f5;

    public static int player_zoom_force_16_9=0x7f1100f6;

    public static int player_zoom_force_4_3=0x7f1100f7;

    public static int player_zoom_original=0x7f1100f8;

    public static int player_zoom_stretch=0x7f1100f9;
        public static int setup_passwords_omitted=0x7f110ab1;
        public static int setup_phone_background_description=0x7f110ab2;
        public static int setup_phone_card_line=0x7f110ab3;
        public static int setup_pick_backup_file=0x7f110ab4;
        public static int setup_pick_backup_local=0x7f110ab5;
        public static int setup_pick_location=0x7f110ab6;
        public static int setup_pick_playlist_file=0x7f110ab7;
        public static int setup_pick_playlists=0x7f110ab8;
        public static int setup_playlist_example=0x7f110ab9;
        public static int setup_playlist_file_unavailable=0x7f110aba;
        public static int setup_playlist_path_unsupported=0x7f110abb;
        public static int setup_playlist_url_local_file=0x7f110abc;
        public static int setup_portal_example=0x7f110abd;
        public static int setup_portal_url=0x7f110abe;
        public static int setup_prefer_hls_description=0x7f110abf;
        public static int setup_prefer_hls_description_supported=0x7f110ac0;
        public static int setup_prefer_hls_description_unsupported=0x7f110ac1;
        public static int setup_prefer_hls_live_tv=0x7f110ac2;
        public static int setup_preparing_catalog=0x7f110ac3;
        public static int setup_profile_sub=0x7f110ac4;
        public static int setup_referer_example=0x7f110ac5;
        public static int setup_referer_optional=0x7f110ac6;
        public static int setup_restore=0x7f110ac7;
        public static int setup_restore_a_backup=0x7f110ac8;
        public static int setup_restore_backup_file=0x7f110ac9;
        public static int setup_restore_card_line=0x7f110aca;
        public static int setup_restore_choice_description=0x7f110acb;
        public static int setup_restore_failed=0x7f110acc;
        public static int setup_restoring=0x7f110acd;
        public static int setup_run_in_background=0x7f110ace;
        public static int setup_send_from_phone=0x7f110acf;
        public static int setup_series=0x7f110ad0;
        public static int setup_server_example=0x7f110ad1;
        public static int setup_server_url=0x7f110ad2;
        public static int setup_set_up_owntv=0x7f110ad3;
        public static int setup_setup_choice_description=0x7f110ad4;
        public static int setup_skip_for_now=0x7f110ad5;
        public static int setup_skip_no_passwords=0x7f110ad6;
        public static int setup_source_name_optional=0x7f110ad7;
        public static int setup_stalker_advanced_identity=0x7f110ad8;
        public static int setup_stalker_device_id2_optional=0x7f110ad9;
        public static int setup_stalker_device_id_optional=0x7f110ada;
        public static int setup_stalker_mac=0x7f110adb;
        public static int setup_stalker_serial_number_optional=0x7f110adc;
        public static int setup_stalker_signature_optional=0x7f110add;
        public static int setup_start_again_new_pin=0x7f110ade;
        public static int setup_start_import=0x7f110adf;
        public static int setup_step_display=0x7f110ae0;
        public static int setup_step_playlist=0x7f110ae1;
        public static int setup_step_ready=0x7f110ae2;
        public static int setup_sync_choices=0x7f110ae3;
        public static int setup_sync_device=0x7f110ae4;
        public static int setup_sync_device_description=0x7f110ae5;
        public static int setup_sync_off_editing=0x7f110ae6;
        public static int setup_test_connection=0x7f110ae7;
        public static int setup_testing=0x7f110ae8;
        public static int setup_tmdb_description=0x7f110ae9;
        public static int setup_tmdb_name=0x7f110aea;
        public static int setup_try_again=0x7f110aeb;
        public static int setup_try_again_caps=0x7f110aec;
        public static int setup_tv_series_catalog=0x7f110aed;
        public static int setup_update_source_save=0x7f110aee;
        public static int setup_upload_from_wifi_device=0x7f110aef;
        public static int setup_use_existing_playlists=0x7f110af0;
        public static int setup_use_folder=0x7f110af1;
        public static int setup_use_other_profile_playlists=0x7f110af2;
        public static int setup_user_agent_example=0x7f110af3;
        public static int setup_user_agent_optional=0x7f110af4;
        public static int setup_username=0x7f110af5;
        public static int setup_vod_movie_catalog=0x7f110af6;
        public static int setup_watching_during_import=0x7f110af7;
        public static int setup_welcome_sub=0x7f110af8;
        public static int setup_welcome_title=0x7f110af9;
        public static int setup_what_to_sync=0x7f110afa;
        public static int setup_wrong_backup_password=0x7f110afb;
        public static int setup_xtream=0x7f110afc;
        public static int setup_year_optional=0x7f110afd;
        public static int shell_no_source=0x7f110afe;
        public static int shell_now_playing=0x7f110aff;
        public static int shell_now_playing_audio=0x7f110b00;
        public static int shell_rail_detail_episode=0x7f110b01;
        public static int shell_rail_detail_last=0x7f110b02;
        public static int shell_rail_detail_more=0x7f110b03;
        public static int shell_rail_detail_next=0x7f110b04;
        public static int shell_rail_detail_resume=0x7f110b05;
        public static int shell_rail_profile_line=0x7f110b06;
        public static int sports_about=0x7f110b08;
        public static int sports_about_summary=0x7f110b09;
        public static int sports_action_stop_updates=0x7f110b0a;
        public static int sports_add_playlist=0x7f110b0b;
        public static int sports_alert_cancelled=0x7f110b0c;
        public static int sports_alert_corrected=0x7f110b0d;
        public static int sports_alert_detail=0x7f110b0e;
        public static int sports_alert_full_time=0x7f110b0f;
        public static int sports_alert_goal=0x7f110b10;
        public static int sports_alert_half_time=0x7f110b11;
        public static int sports_alert_kickoff=0x7f110b12;
        public static int sports_alert_me_about=0x7f110b13;
        public static int sports_alert_postponed=0x7f110b14;
        public static int sports_alert_red_card=0x7f110b15;
        public static int sports_alert_wicket=0x7f110b16;
        public static int sports_alerts_footnote=0x7f110b17;
        public static int sports_alerts_for=0x7f110b18;
        public static int sports_alerts_when_closed=0x7f110b19;
        public static int sports_alerts_when_closed_description=0x7f110b1a;
        public static int sports_all_playlists=0x7f110b1b;
        public static int sports_always_use=0x7f110b1c;
        public static int sports_any=0x7f110b1d;
        public static int sports_any_country=0x7f110b1e;
        public static int sports_auto_rebuild=0x7f110b1f;
        public static int sports_auto_rebuild_app_start=0x7f110b20;
        public static int sports_auto_rebuild_description=0x7f110b21;
        public static int sports_broadcasts_espn=0x7f110b22;
        public static int sports_broadcasts_find_first=0x7f110b23;
        public static int sports_broadcasts_guide=0x7f110b24;
        public static int sports_broadcasts_none=0x7f110b25;
        public static int sports_calendar_refresh=0x7f110b26;
        public static int sports_calendar_refresh_description=0x7f110b27;
        public static int sports_change_leagues_hint=0x7f110b28;
        public static int sports_channel_goal_alerts=0x7f110b29;
        public static int sports_channel_live_match=0x7f110b2a;
        public static int sports_channel_match_reminders=0x7f110b2b;
        public static int sports_confirmed=0x7f110b2c;
        public static int sports_countries=0x7f110b2d;
        public static int sports_countries_description=0x7f110b2e;
        public static int sports_empty_choose_in=0x7f110b2f;
        public static int sports_empty_nothing=0x7f110b30;
        public static int sports_empty_nothing_followed=0x7f110b31;
        public static int sports_empty_unreachable=0x7f110b32;
        public static int sports_event_assist=0x7f110b33;
        public static int sports_event_full_time=0x7f110b34;
        public static int sports_event_goal=0x7f110b35;
        public static int sports_event_half_time=0x7f110b36;
        public static int sports_event_kickoff=0x7f110b37;
        public static int sports_event_own_goal=0x7f110b38;
        public static int sports_event_penalty=0x7f110b39;
        public static int sports_event_red=0x7f110b3a;
        public static int sports_event_sub=0x7f110b3b;
        public static int sports_event_wicket=0x7f110b3c;
        public static int sports_event_yellow=0x7f110b3d;
        public static int sports_filter_country=0x7f110b3e;
        public static int sports_filter_match=0x7f110b3f;
        public static int sports_filter_only_this=0x7f110b40;
        public static int sports_filter_title=0x7f110b41;
        public static int sports_filter_toggle=0x7f110b42;
        public static int sports_find_channels=0x7f110b43;
        public static int sports_find_channels_description=0x7f110b44;
        public static int sports_find_channels_ended=0x7f110b45;
        public static int sports_find_channels_from=0x7f110b46;
        public static int sports_finding_channels=0x7f110b47;
        public static int sports_follow=0x7f110b48;
        public static int sports_follow_league=0x7f110b49;
        public static int sports_followed_leagues=0x7f110b4a;
        public static int sports_followed_leagues_description=0x7f110b4b;
        public static int sports_following=0x7f110b4c;
        public static int sports_goal_alerts_description=0x7f110b4d;
        public static int sports_goal_toast=0x7f110b4e;
        public static int sports_hint_follow_remind=0x7f110b4f;
        public static int sports_hint_match_page=0x7f110b50;
        public static int sports_home_row=0x7f110b51;
        public static int sports_home_row_description=0x7f110b52;
        public static int sports_in_my_teams=0x7f110b53;
        public static int sports_kind_goals=0x7f110b54;
        public static int sports_kind_kickoff_full_time=0x7f110b55;
        public static int sports_language_first=0x7f110b56;
        public static int sports_languages=0x7f110b57;
        public static int sports_languages_description=0x7f110b58;
        public static int sports_languages_mobile=0x7f110b59;
        public static int sports_last_five=0x7f110b5a;
        public static int sports_last_updated=0x7f110b5b;
        public static int sports_last_weekend=0x7f110b5c;
        public static int sports_league_label=0x7f110b5d;
        public static int sports_league_position=0x7f110b5e;
        public static int sports_leagues=0x7f110b5f;
        public static int sports_live_card=0x7f110b60;
        public static int sports_live_card_description=0x7f110b61;
        public static int sports_live_card_offer=0x7f110b62;
        public static int sports_live_now=0x7f110b63;
        public static int sports_live_refresh=0x7f110b64;
        public static int sports_live_refresh_description=0x7f110b65;
        public static int sports_load_time_warning=0x7f110b66;
        public static int sports_loading_month=0x7f110b67;
        public static int sports_match_reminders_description=0x7f110b68;
        public static int sports_move_instructions=0x7f110b69;
        public static int sports_my_teams=0x7f110b6a;
        public static int sports_my_teams_leagues=0x7f110b6b;
        public static int sports_new_badge=0x7f110b6c;
        public static int sports_next=0x7f110b6d;
        public static int sports_next_badge=0x7f110b6e;
        public static int sports_next_match=0x7f110b6f;
        public static int sports_next_month=0x7f110b70;
        public static int sports_next_race_weekend=0x7f110b71;
        public static int sports_no_matches_on=0x7f110b72;
        public static int sports_no_playlist_body=0x7f110b73;
        public static int sports_no_playlist_title=0x7f110b74;
        public static int sports_no_table_series=0x7f110b75;
        public static int sports_not_on_channels=0x7f110b76;
        public static int sports_nothing_in_sport=0x7f110b77;
        public static int sports_nothing_on_day=0x7f110b78;
        public static int sports_offline_saved=0x7f110b79;
        public static int sports_on_channels_now=0x7f110b7a;
        public static int sports_on_channels_now_hint=0x7f110b7b;
        public static int sports_on_channels_now_mobile=0x7f110b7c;
        public static int sports_only_confirmed=0x7f110b7d;
        public static int sports_only_confirmed_description=0x7f110b7e;
        public static int sports_only_confirmed_mobile=0x7f110b7f;
        public static int sports_open_match_page=0x7f110b80;
        public static int sports_open_team_page=0x7f110b81;
        public static int sports_other_channels=0x7f110b82;
        public static int sports_other_channels_count=0x7f110b83;
        public static int sports_other_channels_title=0x7f110b84;
        public static int sports_overs=0x7f110b85;
        public static int sports_pair=0x7f110b86;
        public static int sports_paused=0x7f110b87;
        public static int sports_picture_description=0x7f110b88;
        public static int sports_playing_now=0x7f110b89;
        public static int sports_preview_another=0x7f110b8a;
        public static int sports_previous_month=0x7f110b8b;
        public static int sports_quality_fhd=0x7f110b8c;
        public static int sports_quality_hd=0x7f110b8d;
        public static int sports_quality_uhd=0x7f110b8e;
        public static int sports_reason_event=0x7f110b8f;
        public static int sports_reason_guide=0x7f110b90;
        public static int sports_reason_likely=0x7f110b91;
        public static int sports_reason_pick=0x7f110b92;
        public static int sports_rebuild_failed=0x7f110b93;
        public static int sports_rebuilding=0x7f110b94;
        public static int sports_refresh_data_now=0x7f110b95;
        public static int sports_remember_filters=0x7f110b96;
        public static int sports_remember_filters_description=0x7f110b97;
        public static int sports_remember_filters_mobile=0x7f110b98;
        public static int sports_remembered_channels=0x7f110b99;
        public static int sports_remembered_one=0x7f110b9a;
        public static int sports_reminder_on=0x7f110b9b;
        public static int sports_reminder_set=0x7f110b9c;
        public static int sports_score_info_bar=0x7f110b9d;
        public static int sports_score_info_bar_description=0x7f110b9e;
        public static int sports_score_info_bar_description_mobile=0x7f110b9f;
        public static int sports_score_line=0x7f110ba0;
        public static int sports_scores_espn=0x7f110ba1;
        public static int sports_search_teams=0x7f110ba2;
        public static int sports_session_practice_1=0x7f110ba3;
        public static int sports_session_practice_2=0x7f110ba4;
        public static int sports_session_practice_3=0x7f110ba5;
        public static int sports_session_qualifying=0x7f110ba6;
        public static int sports_session_race=0x7f110ba7;
        public static int sports_session_sprint=0x7f110ba8;
        public static int sports_session_sprint_qualifying=0x7f110ba9;
        public static int sports_set=0x7f110baa;
        public static int sports_settings_data=0x7f110bab;
        public static int sports_settings_watching=0x7f110bac;
        public static int sports_settings_what=0x7f110bad;
        public static int sports_settings_while_watching=0x7f110bae;
        public static int sports_show_in_menu=0x7f110baf;
        public static int sports_show_in_menu_description=0x7f110bb0;
        public static int sports_show_likely=0x7f110bb1;
        public static int sports_show_likely_description=0x7f110bb2;
        public static int sports_showing_of=0x7f110bb3;
        public static int sports_spoiler_free=0x7f110bb4;
        public static int sports_spoiler_free_description=0x7f110bb5;
        public static int sports_spoiler_free_description_mobile=0x7f110bb6;
        public static int sports_sport_american_football=0x7f110bb7;
        public static int sports_sport_athletics=0x7f110bb8;
        public static int sports_sport_aussie_rules=0x7f110bb9;
        public static int sports_sport_baseball=0x7f110bba;
        public static int sports_sport_basketball=0x7f110bbb;
        public static int sports_sport_buttons=0x7f110bbc;
        public static int sports_sport_buttons_all=0x7f110bbd;
        public static int sports_sport_buttons_description=0x7f110bbe;
        public static int sports_sport_buttons_mine=0x7f110bbf;
        public static int sports_sport_combat=0x7f110bc0;
        public static int sports_sport_cricket=0x7f110bc1;
        public static int sports_sport_cycling=0x7f110bc2;
        public static int sports_sport_darts=0x7f110bc3;
        public static int sports_sport_football=0x7f110bc4;
        public static int sports_sport_golf=0x7f110bc5;
        public static int sports_sport_handball=0x7f110bc6;
        public static int sports_sport_hockey=0x7f110bc7;
        public static int sports_sport_lacrosse=0x7f110bc8;
        public static int sports_sport_mma=0x7f110bc9;
        public static int sports_sport_motorsport=0x7f110bca;
        public static int sports_sport_other=0x7f110bcb;
        public static int sports_sport_rugby=0x7f110bcc;
        public static int sports_sport_rugby_league=0x7f110bcd;
        public static int sports_sport_snooker=0x7f110bce;
        public static int sports_sport_soccer=0x7f110bcf;
        public static int sports_sport_tennis=0x7f110bd0;
        public static int sports_sport_volleyball=0x7f110bd1;
        public static int sports_sport_winter=0x7f110bd2;
        public static int sports_starting_soon=0x7f110bd3;
        public static int sports_stat_red_cards=0x7f110bd4;
        public static int sports_strict_filter=0x7f110bd5;
        public static int sports_strict_filter_description=0x7f110bd6;
        public static int sports_suggested=0x7f110bd7;
        public static int sports_switch=0x7f110bd8;
        public static int sports_switch_channel=0x7f110bd9;
        public static int sports_tab_broadcasts=0x7f110bda;
        public static int sports_tab_calendar=0x7f110bdb;
        public static int sports_tab_constructors=0x7f110bdc;
        public static int sports_tab_drivers=0x7f110bdd;
        public static int sports_tab_fixtures=0x7f110bde;
        public static int sports_tab_leagues=0x7f110bdf;
        public static int sports_tab_lineups=0x7f110be0;
        public static int sports_tab_matches=0x7f110be1;
        public static int sports_tab_races=0x7f110be2;
        public static int sports_tab_rankings=0x7f110be3;
        public static int sports_tab_results=0x7f110be4;
        public static int sports_tab_scores=0x7f110be5;
        public static int sports_tab_stats=0x7f110be6;
        public static int sports_tab_table=0x7f110be7;
        public static int sports_tab_timeline=0x7f110be8;
        public static int sports_table_difference=0x7f110be9;
        public static int sports_table_drawn=0x7f110bea;
        public static int sports_table_form=0x7f110beb;
        public static int sports_table_lost=0x7f110bec;
        public static int sports_table_played=0x7f110bed;
        public static int sports_table_points=0x7f110bee;
        public static int sports_table_team=0x7f110bef;
        public static int sports_table_won=0x7f110bf0;
        public static int sports_team_page=0x7f110bf1;
        public static int sports_this_matchday=0x7f110bf2;
        public static int sports_title=0x7f110bf3;
        public static int sports_unfollow_league=0x7f110bf4;
        public static int sports_unknown=0x7f110bf5;
        public static int sports_until=0x7f110bf6;
        public static int sports_watch_full_screen=0x7f110bf7;
        public static int sports_watch_live=0x7f110bf8;
        public static int sync_counts_separator=0x7f110bfe;
        public static int sync_counts_success=0x7f110bff;
        public static int sync_counts_synced=0x7f110c00;
        public static int sync_error_auth=0x7f110c01;
        public static int sync_error_connection=0x7f110c02;
        public static int sync_error_generic=0x7f110c03;
        public static int sync_error_guide_empty=0x7f110c04;
        public static int sync_error_interrupted=0x7f110c05;
        public static int sync_error_invalid_mac=0x7f110c06;
        public static int sync_error_mac=0x7f110c07;
        public static int sync_error_malformed_guide=0x7f110c08;
        public static int sync_error_not_found=0x7f110c09;
        public static int sync_error_offline=0x7f110c0a;
        public static int sync_error_portal=0x7f110c0b;
        public static int sync_error_secure=0x7f110c0c;
        public static int sync_error_server=0x7f110c0d;
        public static int sync_error_session=0x7f110c0e;
        public static int sync_error_timeout=0x7f110c0f;
        public static int sync_error_unreachable=0x7f110c10;
        public static int sync_import_warnings=0x7f110c11;
        public static int sync_phase_live=0x7f110c12;
        public static int sync_phase_movies=0x7f110c13;
        public static int sync_phase_series=0x7f110c14;
        public static int sync_progress_connecting=0x7f110c15;
        public static int sync_progress_percent=0x7f110c16;
        public static int sync_progress_preparing=0x7f110c17;
        public static int sync_progress_syncing=0x7f110c18;
        public static int sync_remainder_note=0x7f110c19;
        public static int sync_status_cancelled=0x7f110c1a;
        public static int sync_status_catalog=0x7f110c1b;
        public static int sync_status_catalog_with_counts=0x7f110c1c;
        public static int sync_status_complete=0x7f110c1d;
        public static int sync_status_complete_with_changes=0x7f110c1e;
        public static int sync_status_download=0x7f110c1f;
        public static int sync_status_download_with_progress=0x7f110c20;
        public static int sync_status_epg=0x7f110c21;
        public static int sync_status_epg_with_counts=0x7f110c22;
        public static int sync_status_failed=0x7f110c23;
        public static int sync_status_trending_detail_completed=0x7f110c24;
        public static int sync_status_trending_detail_loading_seasons=0x7f110c25;
        public static int sync_status_trending_detail_movies=0x7f110c26;
        public static int sync_status_trending_detail_preparing=0x7f110c27;
        public static int sync_status_trending_detail_received=0x7f110c28;
        public static int sync_status_trending_detail_selected=0x7f110c29;
        public static int sync_status_trending_detail_series=0x7f110c2a;
        public static int sync_status_trending_detail_waiting=0x7f110c2b;
        public static int sync_status_trending_loading_seasons=0x7f110c2c;
        public static int sync_status_trending_matching_movies=0x7f110c2d;
        public static int sync_status_trending_matching_series=0x7f110c2e;
        public static int sync_status_trending_preparing=0x7f110c2f;
        public static int sync_status_trending_preserved=0x7f110c30;
        public static int sync_status_trending_starting=0x7f110c31;
        public static int sync_warning_bulk_truncated=0x7f110c32;
        public static int sync_warning_bulk_truncated_partial=0x7f110c33;
        public static int sync_warning_phase_error=0x7f110c34;
        public static int update_available=0x7f110c39;
        public static int update_available_version=0x7f110c3a;
        public static int update_checking=0x7f110c3b;
        public static int update_damaged_download=0x7f110c3c;
        public static int update_downloading=0x7f110c3d;
        public static int update_empty_download=0x7f110c3e;
        public static int update_failed_check=0x7f110c3f;
        public static int update_failed_check_http=0x7f110c40;
        public static int update_failed_download=0x7f110c41;
        public static int update_failed_download_http=0x7f110c42;
        public static int update_install_failed=0x7f110c43;
        public static int update_install_rejected=0x7f110c44;
        public static int update_installer=0x7f110c45;
        public static int update_invalid_release_response=0x7f110c46;
        public static int update_later=0x7f110c47;
        public static int update_latest=0x7f110c48;
        public static int update_no_compatible_apk=0x7f110c49;
        public static int update_not_enough_space=0x7f110c4a;
        public static int update_now=0x7f110c4b;
        public static int update_ready=0x7f110c4c;
        public static int update_title=0x7f110c4d;
        public static int update_try_again=0x7f110c4e;
        public static int update_whats_new=0x7f110c4f;

        private string() {}
  }
}
