package fr.galnovex.motion.camera;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher_background=0x7f04000a;
        public static int ic_launcher_foreground=0x7f04000b;
        public static int ic_launcher_monochrome=0x7f04000c;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f080000;
        public static int ic_launcher_round=0x7f080001;
        private mipmap() {}
    }

    public static final class xml {
        public static int reseau=0x7f0c0000;
        private xml() {}
    }
}
