package com.pro.kanda.cadviewer;

public final class R {
public static final class attr {
};

/** Wrapper class for R.drawable */
public static final class drawable {
public static final int back = 2130837504;
public static final int cad_viewer_icon = 2130837505;
public static final int cad_viewer_title = 2130837506;
public static final int cancel = 2130837507;
public static final int chart = 2130837508;
public static final int close = 2130837509;
public static final int file = 2130837510;
public static final int folder1 = 2130837511;
public static final int folder2 = 2130837512;
public static final int next = 2130837513;
public static final int refresh = 2130837514;
public static final int statistics = 2130837515;
public static final int up = 2130837516;
public static final int worm_gear = 2130837517;
};

/** Wrapper class for R.id */
public static final class id {
public static final int file_icon = 2131034112;
public static final int file_text = 2131034113;
};

/** Wrapper class for R.layout */
public static final class layout {
public static final int template_file_browser_row = 2130903040;
};

/** Wrapper class for R.string */
public static final class string {
public static final int app_name = 2130968576;
public static final int cadimport = 2130968577;
public static final int disp_edge = 2130968590;
public static final int disp_elem = 2130968589;
public static final int disp_elem_edge = 2130968588;
public static final int exit = 2130968579;
public static final int model_info = 2130968587;
public static final int pan = 2130968578;
public static final int reset = 2130968584;
public static final int rotate = 2130968580;
public static final int settings = 2130968585;
public static final int tools = 2130968586;
public static final int zoom = 2130968581;
public static final int zoomin = 2130968582;
public static final int zoomout = 2130968583;
};
};
