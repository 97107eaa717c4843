/*
 * Holds integer identifiers as compile-time constants, one public static final int per name, for
 * code that looks views up by id. Each field is a constant expression, so javac copies its value
 * into every class that reads it, and changing a number here does not reach those classes until
 * they are rebuilt. The class has no methods and no state beyond these constants. Sorted by
 * character code, the names rise in the same order as their values.
 */
package com;

/**
 * Final, with only static members; nothing here creates an instance, and the implicit constructor
 * is the only one.
 */
public final class ViewIds {

    /**
     * Every value in this class is distinct. If two names shared a number, lookups by either name
     * would find the same view.
     */
    public static final int accessibility_action_clickable_span = 2131296365;

    /**
     * The numbered custom-action ids follow text order rather than numeric order: _0, _1, _10
     * through _19, _2, _20 and so on, each one greater than the last by one.
     */
    public static final int accessibility_custom_action_0 = 2131296366;

    public static final int accessibility_custom_action_1 = 2131296367;

    /**
     * _10 comes right after _1, with 2131296368 just above 2131296367, because "_10" sorts before
     * "_2" as text.
     */
    public static final int accessibility_custom_action_10 = 2131296368;

    public static final int accessibility_custom_action_11 = 2131296369;

    public static final int accessibility_custom_action_12 = 2131296370;

    public static final int accessibility_custom_action_13 = 2131296371;

    public static final int accessibility_custom_action_14 = 2131296372;

    public static final int accessibility_custom_action_15 = 2131296373;

    public static final int accessibility_custom_action_16 = 2131296374;

    public static final int accessibility_custom_action_17 = 2131296375;

    public static final int accessibility_custom_action_18 = 2131296376;

    public static final int accessibility_custom_action_19 = 2131296377;

    /**
     * _2 follows _19, going from 2131296377 to 2131296378, which matches the same text ordering.
     */
    public static final int accessibility_custom_action_2 = 2131296378;

    public static final int accessibility_custom_action_20 = 2131296379;

    public static final int accessibility_custom_action_21 = 2131296380;

    public static final int accessibility_custom_action_22 = 2131296381;

    public static final int accessibility_custom_action_23 = 2131296382;

    public static final int accessibility_custom_action_24 = 2131296383;

    public static final int accessibility_custom_action_25 = 2131296384;

    public static final int accessibility_custom_action_26 = 2131296385;

    public static final int accessibility_custom_action_27 = 2131296386;

    public static final int accessibility_custom_action_28 = 2131296387;

    public static final int accessibility_custom_action_29 = 2131296388;

    public static final int accessibility_custom_action_3 = 2131296389;

    public static final int accessibility_custom_action_30 = 2131296390;

    public static final int accessibility_custom_action_31 = 2131296391;

    public static final int accessibility_custom_action_4 = 2131296392;

    public static final int accessibility_custom_action_5 = 2131296393;

    public static final int accessibility_custom_action_6 = 2131296394;

    public static final int accessibility_custom_action_7 = 2131296395;

    public static final int accessibility_custom_action_8 = 2131296396;

    /**
     * _9 closes the run of 32 numbered entries, _0 to _31, which take consecutive values from
     * 2131296366 to 2131296397.
     */
    public static final int accessibility_custom_action_9 = 2131296397;

    /**
     * Some neighbours have gaps between them, for example from 2131296397 to 2131296399 here, so a
     * value cannot be computed from a name's place in the list.
     */
    public static final int action_bar = 2131296399;

    public static final int action_bar_activity_content = 2131296400;

    public static final int action_bar_container = 2131296401;

    public static final int action_bar_root = 2131296402;

    public static final int action_bar_spinner = 2131296403;

    public static final int action_bar_subtitle = 2131296404;

    public static final int action_bar_title = 2131296405;

    public static final int action_container = 2131296406;

    public static final int action_context_bar = 2131296407;

    public static final int action_divider = 2131296408;

    public static final int action_image = 2131296409;

    public static final int action_menu_divider = 2131296410;

    public static final int action_menu_presenter = 2131296411;

    public static final int action_mode_bar = 2131296412;

    public static final int action_mode_bar_stub = 2131296413;

    public static final int action_mode_close_button = 2131296414;

    public static final int action_text = 2131296415;

    public static final int actions = 2131296416;

    /**
     * Another gap: actions is 2131296416 and this is 2131296418.
     */
    public static final int activity_chooser_view_content = 2131296418;

    /**
     * The step from 2131296418 to 2131296424 skips five values, so neighbours in the list need not
     * be neighbours in value.
     */
    public static final int add = 2131296424;

    public static final int alertTitle = 2131296428;

    public static final int async = 2131296433;

    public static final int blocking = 2131296443;

    public static final int buttonPanel = 2131296445;

    public static final int checkbox = 2131296459;

    /**
     * checkbox and checked are adjacent both as text and as values, 2131296459 and 2131296460.
     */
    public static final int checked = 2131296460;

    public static final int chronometer = 2131296464;

    public static final int content = 2131296472;

    public static final int contentPanel = 2131296473;

    public static final int custom = 2131296477;

    public static final int customPanel = 2131296478;

    public static final int decor_content_parent = 2131296483;

    public static final int default_activity_button = 2131296484;

    public static final int dialog_button = 2131296490;

    public static final int edit_query = 2131296493;

    public static final int expand_activities_button = 2131296507;

    public static final int expanded_menu = 2131296508;

    public static final int forever = 2131296522;

    public static final int group_divider = 2131296526;

    public static final int home = 2131296528;

    public static final int icon = 2131296532;

    public static final int icon_group = 2131296533;

    public static final int image = 2131296535;

    public static final int info = 2131296537;

    public static final int italic = 2131296538;

    public static final int line1 = 2131296543;

    public static final int line3 = 2131296544;

    public static final int listMode = 2131296546;

    public static final int list_item = 2131296547;

    public static final int message = 2131296560;

    public static final int multiply = 2131296592;

    public static final int none = 2131296607;

    public static final int normal = 2131296608;

    public static final int notification_background = 2131296617;

    public static final int notification_main_column = 2131296618;

    public static final int notification_main_column_container = 2131296619;

    /**
     * off and on follow each other, 2131296620 and 2131296621, since "of" sorts before "on".
     */
    public static final int off = 2131296620;

    public static final int on = 2131296621;

    public static final int parentPanel = 2131296626;

    public static final int progress_circular = 2131296636;

    public static final int progress_horizontal = 2131296637;

    public static final int radio = 2131296638;

    public static final int right_icon = 2131296643;

    public static final int right_side = 2131296644;

    public static final int screen = 2131296654;

    public static final int scrollIndicatorDown = 2131296656;

    public static final int scrollIndicatorUp = 2131296657;

    public static final int scrollView = 2131296658;

    public static final int search_badge = 2131296661;

    public static final int search_bar = 2131296662;

    public static final int search_button = 2131296663;

    public static final int search_close_btn = 2131296664;

    public static final int search_edit_frame = 2131296665;

    public static final int search_go_btn = 2131296667;

    public static final int search_mag_icon = 2131296668;

    public static final int search_plate = 2131296669;

    public static final int search_src_text = 2131296670;

    public static final int search_voice_btn = 2131296671;

    public static final int select_dialog_listview = 2131296674;

    public static final int shortcut = 2131296676;

    public static final int spacer = 2131296699;

    public static final int split_action_bar = 2131296700;

    /**
     * src_atop, src_in and src_over take three consecutive values, 2131296701 to 2131296703.
     */
    public static final int src_atop = 2131296701;

    public static final int src_in = 2131296702;

    public static final int src_over = 2131296703;

    public static final int submenuarrow = 2131296711;

    public static final int submit_area = 2131296712;

    public static final int tabMode = 2131296717;

    /**
     * The tag_ names run consecutively from 2131296719 to 2131296726 and are ordered as text by
     * their suffixes.
     */
    public static final int tag_accessibility_actions = 2131296719;

    public static final int tag_accessibility_clickable_spans = 2131296720;

    public static final int tag_accessibility_heading = 2131296721;

    public static final int tag_accessibility_pane_title = 2131296722;

    public static final int tag_screen_reader_focusable = 2131296723;

    public static final int tag_transition_group = 2131296724;

    public static final int tag_unhandled_key_event_manager = 2131296725;

    public static final int tag_unhandled_key_listeners = 2131296726;

    public static final int text = 2131296734;

    /**
     * text2 sorts between text and textSpacerNoButtons because the digit 2 comes before the
     * capital S by character code.
     */
    public static final int text2 = 2131296735;

    public static final int textSpacerNoButtons = 2131296740;

    public static final int textSpacerNoTitle = 2131296741;

    public static final int time = 2131296748;

    public static final int title = 2131296749;

    /**
     * titleDividerNoCustom comes before title_template because the capital D has a lower character
     * code than the underscore.
     */
    public static final int titleDividerNoCustom = 2131296750;

    public static final int title_template = 2131296751;

    public static final int topPanel = 2131296754;

    public static final int unchecked = 2131296762;

    public static final int uniform = 2131296763;

    public static final int up = 2131296765;

    /**
     * wrap_content holds the largest value, 2131296772, as the name that sorts last.
     */
    public static final int wrap_content = 2131296772;
}
