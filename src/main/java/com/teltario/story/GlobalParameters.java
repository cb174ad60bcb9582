/*
 * Holds shared constants: one mutable boolean flag and groups of strings, each group a category
 * name followed by action keys and the readable labels that go with them. Nothing here does any
 * work; other code reads these values, so changing a string changes whatever that code emits or
 * matches on, and the flag is read and written as a global with no locking.
 */
package com.teltario.story;

public class GlobalParameters {

    /**
     * A mutable static that starts false. Since it is not final, any class can change it and every
     * reader in the process sees the shared value. The other members are compile-time constants,
     * which are inlined into the code that uses them.
     */
    public static boolean airview_enabled = false;
    /**
     * Each ACTION constant pairs with the LABEL constant of the same stem, for example
     * ACTION_BACKUP_STORY with LABEL_BACKUP_STORY, under the CATEGORY declared before it.
     */
    public final static String CATEGORY_ENTER_STORY = "Enter story";
    public final static String ACTION_START_EDITOR = "start_editor";
    public final static String LABEL_START_EDITOR = "Starting editor activity.";

    public final static String ACTION_BACKUP_STORY = "backup_story";
    public final static String LABEL_BACKUP_STORY = "Backup story.";

    public final static String ACTION_RESTORE_STORY = "restore_story";
    public final static String LABEL_RESTORE_STORY = "Restore story.";

    public final static String CATEGORY_ARRANGE = "Arrange Page";
    public final static String ACTION_START_ARRANGE = "start_arrange";
    public final static String LABEL_START_ARRANGE = "Starting arrange activity.";

    public final static String CATEGORY_READ_STORY = "Read Story";
    public final static String ACTION_SHOW_ACTIONBAR = "show_actionbar";
    public final static String ACTION_SHOW_THUMBNAIL = "show_thumbnail";
    public final static String LABEL_SHOW_ACTIONBAR = "Showing actionbar.";
    public final static String LABEL_SHOW_THUMBNAIL = "Showing thumbnail.";

    public final static String CATEGORY_STORY_EDITOR = "Story Editor";
    public final static String ACTION_EXPORT_ALL_PAGE = "export_all_page";
    public final static String ACTION_EXPORT_ONE_PAGE = "export_one_page";
    public final static String ACTION_SHARE_ALL_PAGE = "share_all_page";
    public final static String ACTION_SHARE_ONE_PAGE = "share_one_page";
    public final static String ACTION_CHANGE_COVER = "change_story_cover";
    public final static String ACTION_CHANGE_NAME = "change_story_name";
    public final static String ACTION_SET_TAP_IMAGE = "set_tap_image";
    /**
     * These two names end in lower case, unlike their labels LABEL_SET_TAP_TEXT and
     * LABEL_SET_TAP_MAP, so code that refers to them must use this exact spelling.
     */
    public final static String ACTION_SET_TAP_text = "set_tap_text";
    public final static String ACTION_SET_TAP_map = "set_tap_map";
    public final static String ACTION_ADD_MAP = "add_map";
    public final static String ACTION_ADD_TEXT = "add_text";
    public final static String ACTION_ADD_PHOTO = "add_photo";
    public final static String ACTION_SET_SOFT_FLIP_EFFECT = "set_soft_flip";
    public final static String ACTION_SET_HARD_FLIP_EFFECT = "set_hard_flip";
    public final static String ACTION_CHANGE_TEMPLATE = "change_template";
    /**
     * One action key has three labels below, LABEL_VIEW_IMAGE, LABEL_VIEW_TEXT and LABEL_VIEW_MAP,
     * so the label rather than the action tells which kind of component was viewed.
     */
    public final static String ACTION_VIEW_COMPONENT = "view_component";

    public final static String LABEL_EXPORT_ALL_PAGE = "Exporting all pages.";
    public final static String LABEL_EXPORT_ONE_PAGE = "Exporting one page.";
    public final static String LABEL_SHARE_ALL_PAGE = "Sharing all pages.";
    public final static String LABEL_SHARE_ONE_PAGE = "Sharing one page.";
    public final static String LABEL_CHANGE_COVER = "Changing story cover.";
    public final static String LABEL_CHANGE_NAME = "Changing story name.";
    public final static String LABEL_SET_TAP_IMAGE = "Enabling tap image.";
    public final static String LABEL_SET_TAP_TEXT = "Enabling tap text.";
    public final static String LABEL_SET_TAP_MAP = "Enabling tap map.";
    public final static String LABEL_ADD_MAP = "Adding map component.";
    public final static String LABEL_ADD_TEXT = "Adding text component.";
    public final static String LABEL_ADD_PHOTO = "Adding more pictures to exist story.";
    public final static String LABEL_SET_SOFT_FLIP_EFFECT = "Setting soft flip effect.";
    public final static String LABEL_SET_HARD_FLIP_EFFECT = "Setting hard flip effect.";
    public final static String LABEL_CHANGE_TEMPLATE = "Changing another template.";
    public final static String LABEL_VIEW_IMAGE = "Viewing picture.";
    public final static String LABEL_VIEW_TEXT = "Viewing text.";
    public final static String LABEL_VIEW_MAP = "Viewing map.";

    /**
     * These four categories have no action or label constants in this class.
     */
    public final static String CATEGORY_FROM_GALLERY = "Import from gallery";
    public final static String CATEGORY_CREATE_STORY = "Create story";
    public final static String CATEGORY_STORY_LIST = "Story List";
    public final static String CATEGORY_OPEN_STORY = "Open story";

}
