package cloud.miridex.lume;

public final class R {
    private R() {}
    public static final class color {
        public static int lume_nuit=0x7f050064, lume_indigo=0x7f050062, lume_indigo_profond=0x7f050063, lume_ambre=0x7f050060, lume_ambre_doux=0x7f050061, lume_texte=0x7f050065, fond_icone=0x7f05005b;
        private color() {}
    }
    public static final class drawable {
        public static int fond_lume_ios=0x7f070089, champ_lume=0x7f070083, bouton_ambre=0x7f070079, bouton_discret=0x7f07007a, pastille_menu=0x7f0700ec, lume_dialog_background=0x7f0700a2, lume_tv_banner=0x7f0700a3, launcher_epic=0x7f07009d, launcher_gog=0x7f07009e, launcher_playnite=0x7f07009f, launcher_steam=0x7f0700a0, launcher_xbox=0x7f0700a1;
        private drawable() {}
    }
    public static final class layout { public static int activity_main=0x7f0b001c; private layout() {} }
    public static final class id { public static int login_panel=0x7f0800fa, login_button=0x7f0800f9, refresh_button=0x7f080177, logout_button=0x7f0800fb, email_input=0x7f0800b1, password_input=0x7f080167, manual_button=0x7f0800fd, manual_input=0x7f0800fe, status=0x7f0801b9, video=0x7f0801f8, hud=0x7f0800db, device_panel=0x7f080098, device_list=0x7f080097, touchpad=0x7f0801e5, hud_button=0x7f0800dc, menu_pill=0x7f080118, lab_button=0x7f0800ed, latency_campaign_hud=0x7f0800ef, receiver_role_pill=0x7f080175, control_mode_pill=0x7f080081, desktop_touch=0x7f080096, remote_keyboard_pill=0x7f080178, update_button=0x7f0801f5; private id() {} }
    public static final class mipmap { public static int ic_lume_avant=0x7f0d0002, ic_launcher=0x7f0d0000, ic_launcher_round=0x7f0d0001; private mipmap() {} }
    public static final class string {
        public static int app_name=0x7f10001d, action_back=0x7f10001b, launcher_steam_library=0x7f100044, launcher_steam_big_picture=0x7f100043, launcher_xbox_mode=0x7f100046, launcher_xbox=0x7f100045, launcher_playnite=0x7f100042, launcher_gog=0x7f100041, launcher_epic=0x7f100040, launcher_desktop=0x7f10003f, virtual_display_title=0x7f1000cb, virtual_display_subtitle=0x7f1000ca, virtual_display_desktop_only=0x7f1000c0, virtual_display_game=0x7f1000c1, virtual_display_resolution=0x7f1000c5, virtual_display_start_second=0x7f1000c8, virtual_display_start_game=0x7f1000c7, virtual_display_stop=0x7f1000c9, virtual_display_second=0x7f1000c6, virtual_display_open=0x7f1000c2, virtual_display_refresh=0x7f1000c4, control_request_preparing=0x7f100031, lab_fps_progress=0x7f10003e, diagnostic_consent=0x7f100033, diagnostic_retry_consent=0x7f100035, diagnostic_login_required=0x7f100034, virtual_display_recommended=0x7f1000c3, virtual_display_unavailable=0x7f1000cc, virtual_display_usage=0x7f1000cd,
            personal_pc_title=0x7f1000ce, personal_pc_wake_setup_title=0x7f1000cf;
        private string() {}
    }
    public static final class style { public static int Theme_Lume=0x7f110227, Theme_Lume_Dialog=0x7f110228; private style() {} }
    public static final class xml { public static int network_security_config=0x7f130001, file_paths=0x7f130000; private xml() {} }
}
