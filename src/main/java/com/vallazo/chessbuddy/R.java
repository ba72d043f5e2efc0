package com.vallazo.chessbuddy;

public final class R {
    public static final class array {
        public static final int level_options=0x7f060000;
        public static final int level_options_keys=0x7f060001;
        public static final int playcolor_options=0x7f060002;
        public static final int playcolor_options_keys=0x7f060003;
        public static final int promotion_options=0x7f060004;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int back_top_logo=0x7f020001;
        public static final int board=0x7f020002;
        public static final int cb_logo=0x7f020003;
        public static final int clock_back_black=0x7f020004;
        public static final int clock_back_white=0x7f020005;
        public static final int coffeebreak_logo=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int knight_menu=0x7f020008;
        public static final int level_back=0x7f020009;
        public static final int numbers=0x7f02000a;
        public static final int pb_bishop=0x7f02000b;
        public static final int pb_king=0x7f02000c;
        public static final int pb_knight=0x7f02000d;
        public static final int pb_pawn=0x7f02000e;
        public static final int pb_queen=0x7f02000f;
        public static final int pb_rook=0x7f020010;
        public static final int pw_bishop=0x7f020011;
        public static final int pw_king=0x7f020012;
        public static final int pw_knight=0x7f020013;
        public static final int pw_pawn=0x7f020014;
        public static final int pw_queen=0x7f020015;
        public static final int pw_rook=0x7f020016;
    }
    public static final class id {
        public static final int about_dialog=0x7f090000;
        public static final int about_image=0x7f090001;
        public static final int about_text=0x7f090002;
        public static final int boardview=0x7f090004;
        public static final int boardviewgroup=0x7f090003;
        public static final int clockview_bottom=0x7f090006;
        public static final int clockview_top=0x7f090005;
        public static final int item_about=0x7f09000c;
        public static final int item_exit=0x7f09000d;
        public static final int item_newgame=0x7f090009;
        public static final int item_settings=0x7f09000a;
        public static final int item_undo=0x7f09000b;
        public static final int levelview=0x7f090007;
        public static final int shadowview=0x7f090008;
    }
    public static final class layout {
        public static final int about_dialog=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class menu {
        public static final int board=0x7f080000;
    }
    public static final class raw {
        public static final int cb_book=0x7f050000;
        public static final int endgame=0x7f050001;
        public static final int error=0x7f050002;
        public static final int move=0x7f050003;
        public static final int pb_bishop=0x7f050004;
        public static final int pb_king=0x7f050005;
        public static final int pb_knight=0x7f050006;
        public static final int pb_pawn=0x7f050007;
        public static final int pb_queen=0x7f050008;
        public static final int pb_rook=0x7f050009;
        public static final int pw_bishop=0x7f05000a;
        public static final int pw_king=0x7f05000b;
        public static final int pw_knight=0x7f05000c;
        public static final int pw_pawn=0x7f05000d;
        public static final int pw_queen=0x7f05000e;
        public static final int pw_rook=0x7f05000f;
    }
    public static final class string {
        public static final int about_text=0x7f070009;
        public static final int about_title=0x7f070008;
        public static final int app_name=0x7f070000;
        public static final int dialog_loading=0x7f070007;
        public static final int dialog_ok=0x7f070006;
        public static final int gamecontrol_check=0x7f07002a;
        public static final int gamecontrol_check2=0x7f07002b;
        public static final int gamecontrol_illegal=0x7f07002c;
        public static final int gamecontrol_illegal2=0x7f07002d;
        public static final int gamecontrol_lose=0x7f070024;
        public static final int gamecontrol_lose2=0x7f070025;
        public static final int gamecontrol_noundogameover=0x7f070030;
        public static final int gamecontrol_noundogameover2=0x7f070031;
        public static final int gamecontrol_noundothink=0x7f07002e;
        public static final int gamecontrol_noundothink2=0x7f07002f;
        public static final int gamecontrol_rep=0x7f070028;
        public static final int gamecontrol_rep2=0x7f070029;
        public static final int gamecontrol_stalemate=0x7f070026;
        public static final int gamecontrol_stalemate2=0x7f070027;
        public static final int gamecontrol_win=0x7f070022;
        public static final int gamecontrol_win2=0x7f070023;
        public static final int level_0=0x7f07001b;
        public static final int level_1=0x7f07001c;
        public static final int level_2=0x7f07001d;
        public static final int level_3=0x7f07001e;
        public static final int level_4=0x7f07001f;
        public static final int menu_about=0x7f070004;
        public static final int menu_exit=0x7f070005;
        public static final int menu_newgame=0x7f070001;
        public static final int menu_settings=0x7f070002;
        public static final int menu_undo=0x7f070003;
        public static final int playcolor_black=0x7f070021;
        public static final int playcolor_white=0x7f070020;
        public static final int promotion_bishop=0x7f07000d;
        public static final int promotion_knight=0x7f07000e;
        public static final int promotion_queen=0x7f07000b;
        public static final int promotion_rook=0x7f07000c;
        public static final int promotion_title=0x7f07000a;
        public static final int settings_general=0x7f07000f;
        public static final int settings_level=0x7f070011;
        public static final int settings_level_sum=0x7f070012;
        public static final int settings_movehighlight=0x7f070015;
        public static final int settings_movehighlight_sum=0x7f070016;
        public static final int settings_notification=0x7f070010;
        public static final int settings_playcolor=0x7f070013;
        public static final int settings_playcolor_sum=0x7f070014;
        public static final int settings_sounds=0x7f070017;
        public static final int settings_sounds_sum=0x7f070018;
        public static final int settings_vibration=0x7f070019;
        public static final int settings_vibration_sum=0x7f07001a;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
