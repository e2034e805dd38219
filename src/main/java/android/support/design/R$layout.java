/*
 * Maps layout names to fixed int ids, with one public static final int per layout and no methods
 * or state besides these constants. Code elsewhere reads a field and passes its value to Android
 * resource calls that take a layout id. Each field is a compile-time constant, so Java copies its
 * value into every class that reads it when that class is compiled. A changed value here therefore
 * reaches those classes only when they are compiled again.
 */
package android.support.design;

/**
 * Fields appear in name order and their values rise with them, so a new entry keeps both orders
 * only if its value falls between its neighbours; no two fields here share a value.
 */
public final class R$layout {
  /**
   * This is the first and lowest value in the class; the abc_ entries that follow run one apart up
   * to 2130903065.
   */
  public static final int abc_action_bar_title_item = 2130903040;
  
  public static final int abc_action_bar_up_container = 2130903041;
  
  public static final int abc_action_bar_view_list_nav_layout = 2130903042;
  
  public static final int abc_action_menu_item_layout = 2130903043;
  
  public static final int abc_action_menu_layout = 2130903044;
  
  public static final int abc_action_mode_bar = 2130903045;
  
  public static final int abc_action_mode_close_item_material = 2130903046;
  
  public static final int abc_activity_chooser_view = 2130903047;
  
  public static final int abc_activity_chooser_view_list_item = 2130903048;
  
  public static final int abc_alert_dialog_button_bar_material = 2130903049;
  
  public static final int abc_alert_dialog_material = 2130903050;
  
  public static final int abc_dialog_title_material = 2130903051;
  
  public static final int abc_expanded_menu_layout = 2130903052;
  
  public static final int abc_list_menu_item_checkbox = 2130903053;
  
  public static final int abc_list_menu_item_icon = 2130903054;
  
  public static final int abc_list_menu_item_layout = 2130903055;
  
  public static final int abc_list_menu_item_radio = 2130903056;
  
  public static final int abc_popup_menu_header_item_layout = 2130903057;
  
  public static final int abc_popup_menu_item_layout = 2130903058;
  
  public static final int abc_screen_content_include = 2130903059;
  
  public static final int abc_screen_simple = 2130903060;
  
  public static final int abc_screen_simple_overlay_action_mode = 2130903061;
  
  public static final int abc_screen_toolbar = 2130903062;
  
  public static final int abc_search_dropdown_item_icons_2line = 2130903063;
  
  public static final int abc_search_view = 2130903064;
  
  public static final int abc_select_dialog_material = 2130903065;
  
  /**
   * The values jump here from 2130903065 to 2130903094, so the 28 ids between them belong to no
   * field of this class.
   */
  public static final int design_bottom_navigation_item = 2130903094;
  
  public static final int design_bottom_sheet_dialog = 2130903095;
  
  public static final int design_layout_snackbar = 2130903096;
  
  public static final int design_layout_snackbar_include = 2130903097;
  
  public static final int design_layout_tab_icon = 2130903098;
  
  public static final int design_layout_tab_text = 2130903099;
  
  public static final int design_menu_item_action_area = 2130903100;
  
  public static final int design_navigation_item = 2130903101;
  
  public static final int design_navigation_item_header = 2130903102;
  
  public static final int design_navigation_item_separator = 2130903103;
  
  public static final int design_navigation_item_subheader = 2130903104;
  
  public static final int design_navigation_menu = 2130903105;
  
  public static final int design_navigation_menu_item = 2130903106;
  
  public static final int design_text_input_password_icon = 2130903107;
  
  /**
   * Another jump, from 2130903107 to 2130903183, leaves 75 ids that no field here holds.
   */
  public static final int notification_action = 2130903183;
  
  public static final int notification_action_tombstone = 2130903184;
  
  public static final int notification_media_action = 2130903185;
  
  public static final int notification_media_cancel_action = 2130903186;
  
  public static final int notification_template_big_media = 2130903187;
  
  public static final int notification_template_big_media_custom = 2130903188;
  
  public static final int notification_template_big_media_narrow = 2130903189;
  
  public static final int notification_template_big_media_narrow_custom = 2130903190;
  
  public static final int notification_template_custom_big = 2130903191;
  
  public static final int notification_template_icon_group = 2130903192;
  
  public static final int notification_template_lines_media = 2130903193;
  
  public static final int notification_template_media = 2130903194;
  
  public static final int notification_template_media_custom = 2130903195;
  
  public static final int notification_template_part_chronometer = 2130903196;
  
  public static final int notification_template_part_time = 2130903197;
  
  /**
   * From 2130903197 to 2130903211, the 13 ids in between are skipped.
   */
  public static final int select_dialog_item_material = 2130903211;
  
  public static final int select_dialog_multichoice_material = 2130903212;
  
  public static final int select_dialog_singlechoice_material = 2130903213;
  
  /**
   * This is the highest value in the class; none of the 37 ids between 2130903213 and this one has
   * a field here.
   */
  public static final int support_simple_spinner_dropdown_item = 2130903251;
}
