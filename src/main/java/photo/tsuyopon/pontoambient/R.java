package photo.tsuyopon.pontoambient;

public final class R {

    public static final class color {
        public static int background = 0x7f010000;
        public static int blue = 0x7f010001;
        public static int danger = 0x7f010002;
        public static int gold = 0x7f010003;
        public static int gold_dark = 0x7f010004;
        public static int icon_background = 0x7f010005;
        public static int orange = 0x7f010006;
        public static int surface = 0x7f010007;
        public static int surface_raised = 0x7f010008;
        public static int text_primary = 0x7f010009;
        public static int text_secondary = 0x7f01000a;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_icon = 0x7f020000;
        public static int app_icon_foreground = 0x7f020001;
        public static int app_icon_square = 0x7f020002;
        public static int button_primary = 0x7f020003;
        public static int button_secondary = 0x7f020004;
        public static int ic_notification = 0x7f020005;
        public static int panel_background = 0x7f020006;

        private drawable() {
        }
    }

    public static final class id {
        public static int conversationSwitch = 0x7f030000;
        public static int duckMusicSwitch = 0x7f030001;
        public static int holdLabel = 0x7f030002;
        public static int holdSeek = 0x7f030003;
        public static int levelMeter = 0x7f030004;
        public static int levelText = 0x7f030005;
        public static int licensesButton = 0x7f030006;
        public static int loudSwitch = 0x7f030007;
        public static int loudThresholdLabel = 0x7f030008;
        public static int loudThresholdSeek = 0x7f030009;
        public static int maxOutputLabel = 0x7f03000a;
        public static int maxOutputSeek = 0x7f03000b;
        public static int monitorButton = 0x7f03000c;
        public static int outputGainLabel = 0x7f03000d;
        public static int outputGainSeek = 0x7f03000e;
        public static int rootScroll = 0x7f03000f;
        public static int routeText = 0x7f030010;
        public static int sensitivitySpinner = 0x7f030011;
        public static int statusTitle = 0x7f030012;
        public static int testButton = 0x7f030013;
        public static int triggerText = 0x7f030014;
        public static int voiceSwitch = 0x7f030015;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_round = 0x7f050001;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int seconds_format = 0x7f060000;

        private plurals() {
        }
    }

    public static final class raw {
        public static int apache_license_2_0 = 0x7f070000;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f080000;
        public static int conversation_mode = 0x7f080001;
        public static int delay_note = 0x7f080002;
        public static int duck_music = 0x7f080003;
        public static int error_audio_record = 0x7f080004;
        public static int error_audio_runtime = 0x7f080005;
        public static int error_audio_track = 0x7f080006;
        public static int error_no_safe_output = 0x7f080007;
        public static int error_route_changed = 0x7f080008;
        public static int hold_duration = 0x7f080009;
        public static int input_source_unprocessed = 0x7f08000a;
        public static int input_source_voice_performance = 0x7f08000b;
        public static int input_source_voice_recognition = 0x7f08000c;
        public static int level_format = 0x7f08000d;
        public static int loud_detection = 0x7f08000e;
        public static int loud_threshold = 0x7f08000f;
        public static int maximum_output = 0x7f080010;
        public static int meter_silence = 0x7f080011;
        public static int microphone_gain_hint = 0x7f080012;
        public static int monitor_hint = 0x7f080013;
        public static int notification_channel = 0x7f080014;
        public static int notification_stop = 0x7f080015;
        public static int notification_text = 0x7f080016;
        public static int notification_title = 0x7f080017;
        public static int open_source_license_summary = 0x7f080018;
        public static int open_source_licenses = 0x7f080019;
        public static int output_gain = 0x7f08001a;
        public static int permission_denied = 0x7f08001b;
        public static int permission_rationale = 0x7f08001c;
        public static int privacy_note = 0x7f08001d;
        public static int route_unknown = 0x7f08001e;
        public static int safety_note = 0x7f08001f;
        public static int section_detection = 0x7f080020;
        public static int section_output = 0x7f080021;
        public static int sensitivity_high = 0x7f080022;
        public static int sensitivity_low = 0x7f080023;
        public static int sensitivity_medium = 0x7f080024;
        public static int start_monitoring = 0x7f080025;
        public static int status_conversation = 0x7f080026;
        public static int status_failed = 0x7f080027;
        public static int status_idle = 0x7f080028;
        public static int status_monitoring = 0x7f080029;
        public static int status_outputting = 0x7f08002a;
        public static int status_starting = 0x7f08002b;
        public static int stop_monitoring = 0x7f08002c;
        public static int subtitle = 0x7f08002d;
        public static int test_output = 0x7f08002e;
        public static int trigger_loud = 0x7f08002f;
        public static int trigger_loud_ducking = 0x7f080030;
        public static int trigger_none = 0x7f080031;
        public static int trigger_test = 0x7f080032;
        public static int trigger_test_ducking = 0x7f080033;
        public static int trigger_voice = 0x7f080034;
        public static int trigger_voice_ducking = 0x7f080035;
        public static int voice_detection = 0x7f080036;
        public static int voice_sensitivity = 0x7f080037;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PonToAmbient = 0x7f090000;

        private style() {
        }
    }

    public static final class xml {
        public static int locales_config = 0x7f0a0000;

        private xml() {
        }
    }

    private R() {
    }
}
