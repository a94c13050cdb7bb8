package de.sf.sf;

public final class R {
  public static final class attr {
  }
  public static final class color {
    public static final int bg_color=0x7f060000;
    public static final int contents_text=0x7f060001;
    public static final int encode_view=0x7f060002;
    public static final int help_button_view=0x7f060003;
    public static final int help_view=0x7f060004;
    public static final int possible_result_points=0x7f060005;
    public static final int result_image_border=0x7f060006;
    public static final int result_minor_text=0x7f060007;
    public static final int result_points=0x7f060008;
    public static final int result_text=0x7f060009;
    public static final int result_view=0x7f06000a;
    public static final int sbc_header_text=0x7f06000b;
    public static final int sbc_header_view=0x7f06000c;
    public static final int sbc_list_item=0x7f06000d;
    public static final int sbc_layout_view=0x7f06000e;
    public static final int sbc_page_number_text=0x7f06000f;
    public static final int sbc_snippet_text=0x7f060010;
    public static final int share_text=0x7f060011;
    public static final int share_view=0x7f060012;
    public static final int status_view=0x7f060013;
    public static final int status_text=0x7f060014;
    public static final int transparent=0x7f060015;
    public static final int viewfinder_frame=0x7f060016;
    public static final int viewfinder_laser=0x7f060017;
    public static final int viewfinder_mask=0x7f060018;
    public static final int header=0x7f060019;
    public static final int grgray=0x7f06001a;
    public static final int warning_color=0x7f06001b;
    public static final int hint_color=0x7f06001c;
    public static final int success_color=0x7f06001d;
  }
  public static final class drawable {
    public static final int ic_fingerprint_error=0x7f020000;
    public static final int ic_fingerprint_success=0x7f020001;
    public static final int ic_fp_40px=0x7f020002;
    public static final int launcher_icon=0x7f020003;
    public static final int launcher_image_landscape=0x7f020004;
    public static final int launcher_image_portrait=0x7f020005;
  }
  public static final class id {
    public static final int auto_focus=0x7f080000;
    public static final int decode=0x7f080001;
    public static final int decode_failed=0x7f080002;
    public static final int decode_succeeded=0x7f080003;
    public static final int encode_failed=0x7f080004;
    public static final int encode_succeeded=0x7f080005;
    public static final int launch_product_query=0x7f080006;
    public static final int quit=0x7f080007;
    public static final int restart_preview=0x7f080008;
    public static final int return_scan_result=0x7f080009;
    public static final int search_book_contents_failed=0x7f08000a;
    public static final int search_book_contents_succeeded=0x7f08000b;
    public static final int preview_view=0x7f08000d;
    public static final int viewfinder_view=0x7f08000e;
    public static final int cordovaWebView=0x7f08000c;
    public static final int buttonPanel=0x7f08000f;
    public static final int spacer=0x7f080010;
    public static final int cancel_button=0x7f080011;
    public static final int second_dialog_button=0x7f080012;
    public static final int fingerprint_container=0x7f080013;
    public static final int fingerprint_description=0x7f080014;
    public static final int fingerprint_icon=0x7f080015;
    public static final int fingerprint_status=0x7f080016;
  }
  public static final class integer {
    public static final int google_play_services_version=0x7f0a0000;
  }
  public static final class layout {
    public static final int activity_main=0x7f030000;
    public static final int capture=0x7f030001;
    public static final int fingerprint_dialog_container=0x7f030002;
    public static final int fingerprint_dialog_content=0x7f030003;
  }
  public static final class raw {
    public static final int beep=0x7f050000;
  }
  public static final class string {
    public static final int cancel=0x7f070000;
    public static final int use_backup=0x7f070001;
    public static final int app_name=0x7f07000a;
    public static final int fingerprint_auth_dialog_title=0x7f070002;
    public static final int ok=0x7f070003;
    public static final int fingerprint_description=0x7f070004;
    public static final int fingerprint_hint=0x7f070005;
    public static final int fingerprint_not_recognized=0x7f070006;
    public static final int fingerprint_success=0x7f070007;
    public static final int new_fingerprint_enrolled_description=0x7f070008;
    public static final int secure_lock_screen_required=0x7f070009;
  }
  public static final class style {
    public static final int AppBaseTheme=0x7f090000;
    public static final int AppTheme=0x7f090001;
  }
  public static final class xml {
    public static final int config=0x7f040000;
    public static final int nfc_tech_filter=0x7f040001;
  }
}
