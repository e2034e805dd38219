/*
 * Maps string names to fixed int ids as public static final int constants, which code reads by
 * name and passes to Android calls that look up text by id. The class has no methods or state.
 * Because the values are compile-time constants, each is copied into every class that reads it
 * when that class is compiled.
 */
package android.support.design;

/**
 * Fields follow name order, not value order, so the values here do not rise steadily; none of the
 * shown values repeat.
 */
public final class R$string {
  public static final int abc_action_bar_home_description = 2131034112;
  
  public static final int abc_action_bar_home_description_format = 2131034113;
  
  public static final int abc_action_bar_home_subtitle_description_format = 2131034114;
  
  public static final int abc_action_bar_up_description = 2131034115;
  
  public static final int abc_action_menu_overflow_description = 2131034116;
  
  public static final int abc_action_mode_done = 2131034117;
  
  public static final int abc_activity_chooser_view_see_all = 2131034118;
  
  public static final int abc_activitychooserview_choose_application = 2131034119;
  
  public static final int abc_capital_off = 2131034120;
  
  public static final int abc_capital_on = 2131034121;
  
  /**
   * The font family ids run from 2131034150 to 2131034161, above the ids of the abc_search entries
   * listed after them, which restart at 2131034122.
   */
  public static final int abc_font_family_body_1_material = 2131034150;
  
  public static final int abc_font_family_body_2_material = 2131034151;
  
  public static final int abc_font_family_button_material = 2131034152;
  
  public static final int abc_font_family_caption_material = 2131034153;
  
  public static final int abc_font_family_display_1_material = 2131034154;
  
  public static final int abc_font_family_display_2_material = 2131034155;
  
  public static final int abc_font_family_display_3_material = 2131034156;
  
  public static final int abc_font_family_display_4_material = 2131034157;
  
  public static final int abc_font_family_headline_material = 2131034158;
  
  public static final int abc_font_family_menu_material = 2131034159;
  
  public static final int abc_font_family_subhead_material = 2131034160;
  
  public static final int abc_font_family_title_material = 2131034161;
  
  public static final int abc_search_hint = 2131034122;
  
  public static final int abc_searchview_description_clear = 2131034123;
  
  public static final int abc_searchview_description_query = 2131034124;
  
  public static final int abc_searchview_description_search = 2131034125;
  
  public static final int abc_searchview_description_submit = 2131034126;
  
  public static final int abc_searchview_description_voice = 2131034127;
  
  public static final int abc_shareactionprovider_share_with = 2131034128;
  
  public static final int abc_shareactionprovider_share_with_application = 2131034129;
  
  public static final int abc_toolbar_collapse_description = 2131034130;
  
  /**
   * This entry and the two after it take 2131034415 to 2131034417, far above every other value in
   * the class.
   */
  public static final int appbar_scrolling_view_behavior = 2131034415;
  
  public static final int bottom_sheet_behavior = 2131034416;
  
  public static final int character_counter_pattern = 2131034417;
  
  /**
   * Values drop back here to 2131034148 and 2131034149, just below the font family ids that start
   * at 2131034150.
   */
  public static final int search_menu_title = 2131034148;
  
  public static final int status_bar_notification_info_overflow = 2131034149;
}
