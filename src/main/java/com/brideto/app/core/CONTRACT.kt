/*
 * Holds the constants shared across screens and services: preference and intent-extra keys,
 * numeric codes for options such as sort order, theme, homepage and private type, intent action
 * strings, and activity request codes. Several strings repeat across these groups, so a value
 * alone does not tell which constant produced it. Every member is const except SPAN_COUNT,
 * APP_UPDATE_REQUEST and EXTRA_PLAYLIST_NAME, and only SPAN_COUNT can change.
 */
package com.brideto.app.core

object CONTRACT {
    const val AUTOSCAN_KEY = "autoscan"
    const val THEME_KEY = "key_theme"
    const val BG_KEY = "background"
    const val BRIGHTNESS_KEY = "bright"
    const val KEY_PASSCODE = "code"
    const val KEY_FINGERPRINT_LOGIN = "finger"
    const val KEY_IS_LIST_VIEW = "islist"
    const val SORT_KEY = "sort"
    const val VIDEOS_STORAGE_KEY = "Videos_Key"
    const val AUDIOS_STORAGE_KEY = "Audios_Key"
    const val PLAYER_PLAYWHENREADY = "pwr"
    const val PLAYER_POSITION = "position"
    const val REPEAT_MODE_KEY = "repeatmode"
    /**
     * IS_PLAYING_KEY and ACTION_PLAY_VIDEO are both "1". NAME_KEY, FOLDER_NAME_KEY and PATH_KEY
     * further down reuse "2", "3" and "4" from the video actions.
     */
    const val IS_PLAYING_KEY = "1"
    const val HOMEPAGE_KEY = "homepage"
    /**
     * Homepage codes are 1, 2 and 5; no homepage constant uses 3 or 4.
     */
    const val HOMEPAGE_VIDEOS = 1
    const val HOMEPAGE_MUSIC = 2
    const val HOMEPAGE_TOONS = 5
    const val SORT_BY_DATE = 1
    const val SORT_BY_NAME = 2
    const val SORT_BY_SIZE = 3
    const val SORT_BY_LENGTH = 4
    const val THEME_SYSTEM = 1
    const val THEME_MAGENTA = 2
    const val THEME_GREEN = 3
    const val THEME_PURPLE = 4
    const val THEME_SEA = 5
    const val BG_FROM_ADMIN = 1
    const val BG_FROM_GALLERY = 2

    /**
     * Video actions are short digit strings, with previous as "4" and next as "5". The music
     * actions below repeat the matching video digit (play "1" becomes "111", previous "4" becomes
     * "444"), except next, which is "5555".
     */
    const val ACTION_PLAY_VIDEO = "1"
    const val ACTION_PAUSE_VIDEO = "2"
    const val ACTION_TOGGLE_VIDEO = "3"
    const val ACTION_NEXT_VIDEO = "5"
    const val ACTION_PREVIOUS_VIDEO = "4"
    const val ACTION_PLAY_MUSIC = "111"
    const val ACTION_PAUSE_MUSIC = "222"
    const val ACTION_TOGGLE_MUSIC = "333"
    const val ACTION_NEXT_MUSIC = "5555"
    const val ACTION_PREVIOUS_MUSIC = "444"
    const val ACTION_STOP_BACKGROUND_PLAYING = "11"
    const val ACTION_KILL_MUSIC_SERVICE = "6"
    const val ACTION_KILL_VIDEO_SERVICE = "7"
    /**
     * The network-service kill action sits here but continues the network range "50" to "52"
     * declared further down, as "53".
     */
    const val ACTION_KILL_NETWORK_SERVICE = "53"
    const val ACTION_RESORT = "8"
    const val ACTION_SEEK_FORWARD = "9"
    const val ACTION_SEEK_BACKWARD = "10"

    //network video commands
    const val ACTION_PLAY_NETWORK_VIDEO = "50"
    const val ACTION_PAUSE_NETWORK_VIDEO = "51"
    const val ACTION_TOGGLE_NETWORK_VIDEO = "52"

    //double tap seek intents
    const val ACTION_DOUBLE_TAP_SEEK_FORWARD = "24"
    const val ACTION_DOUBLE_TAP_SEEK_BACKWARD = "25"


    const val LIST_TYPE_KEY = "list_type"
    const val VIEW_TYPE_CONTENT = 1
    const val VIEW_TYPE_AD = 2
    /**
     * This is a var, not a const, so any code can change this process-wide value at run time; it
     * is 3 again whenever the process starts.
     */
    var SPAN_COUNT = 3
    const val GRID_COLUMN_SPAN_KEY = "col_span"

    const val SORT_STYLE_ASCENDING = 1
    const val SORT_STYLE_DESCENDING = 2

    const val OPTION_TYPE_KEY = "option_type"
    const val OPTION_TITLE_KEY = "title"
    const val OPTION_GENERIC_TYPE = "type"

    const val OPTION_ALL = 1
    const val OPTION_FAVOURITE = 2
    const val OPTION_RECENTLY_ADDED = 3
    const val OPTION_MOST_PLAYED = 4
    const val OPTION_NOT_PLAYED = 5

    const val PRIVATE_TYPE_KEY = "private_type"
    /**
     * Private types are 70, 80 and 90, so they stay apart from the 1 to 5 option codes above.
     */
    const val PRIVATE_TYPE_VIDS = 70
    const val PRIVATE_TYPE_IMGS = 80
    const val PRIVATE_TYPE_AUDS = 90
    const val PRIVATE_FOLDER_IMAGE = "Pri_Img"
    const val PRIVATE_FOLDER_AUDIO = "Pri_aud"
    const val PRIVATE_FOLDER_VIDS = "Pri_vid"

    /**
     * GENERIC_FILE_TYPE and OPTION_GENERIC_TYPE are the same string, "type". ImplicitVideoActivity
     * passes the literal "video", equal to GENERIC_TYPE_VIDEO, when it builds a ModelGenericFile.
     */
    const val GENERIC_FILE_TYPE = "type"
    const val GENERIC_TYPE_VIDEO = "video"
    const val GENERIC_TYPE_AUDIO = "audio"

    const val PLAYLIST_ID_KEY = "pId"

    //app update request
    val APP_UPDATE_REQUEST = 545

    const val NAME_KEY = "2"
    const val PATH_KEY = "4"
    const val FOLDER_NAME_KEY = "3"
    const val ACTION_REFRESH_LIST = "18"
    const val ACTION_ONLY_NOTIFY_DATASET_CHANGED = "notify"

    //service actions
    const val ACTION_PLAY_VIDEO_FROM_ADAPTER = "1111"
    const val ACTION_KILL_APPLICATION = "12"
    const val ACTION_SHOW_NOW_PLAYING_MUSIC = "13"
    const val ACTION_SHOW_MUSIC_QUEUE = "14"
    const val ACTION_VOLUME_DOWN = "15"
    const val ACTION_LIBRARY_SCAN_COMPLETED = "16"
    const val ACTION_LIBRARY_SCAN_STARTED = "17"
    const val ACTION_SHOW_BROWSE_TAB = "19"
    /**
     * Request codes are 43 for the storage permission and 44 for the theme change.
     * LaunchUtils.launchSettings starts SettingsActivity for a result with 44.
     */
    const val EXTERNAL_STORAGE_WRITE_PERMISSION_REQUEST: Int = 43
    const val THEME_CHANGE_REQUEST = 44
    private const val REQUEST_CODE = 11

    const val BACKGROUND_PLAY = "bg"

    const val SHARED_PREFS_FOR_STORAGE = "Files_Records"
    const val FOLDER_NAME = "Folder_Name"
    const val FOLDER_PATH = "Folder_Path"


    /**
     * This is a val rather than a const, so Java code reads it through a getter on the object
     * instance, not as a static field.
     */
    val EXTRA_PLAYLIST_NAME = "playlist_name"

    //audio focus types
    const val FOCUS_TYPE_MUSIC = 1
    const val FOCUS_TYPE_VIDEO = 2

    const val ACTION_REOPEN="action_reopen"

    const val USERS_COLLECTION = "users"
}
