package com.wm.app.b2b.server.cache.jsr107.config;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.util.i18n.MessageFormatter;

import java.util.ResourceBundle;

/**
 * Custom MessageFormatter for JSR107 Service.
 *
 */
public class JSRMessageFormatter extends MessageFormatter {

    /**
     * The bundle is kept by the superclass and used by format for key lookup.
     */
    public JSRMessageFormatter(ResourceBundle bundle) {
        super(bundle);
    }

    /*
       Format/return the final message string based on the given parameters.
     * @param facility : facility id
     * @param code  : message code for given facility
     * @param args  : optional message arguments
     */
    @Override
    public String format(int facility, int code, Object... args) {

        // Bundle keys take the form "facility.code", for example facility 16 and code 19 give
        // "16.19".
        String key = new StringBuilder(50).append(facility).append('.').append(code).toString();
        // The prefix pads both numbers to four digits, so facility 16 and code 19 give
        // "[ISS.0016.0019] " ahead of the bundle text.
        String msg = new StringBuilder().append(String.format("[ISS.%04d.%04d] ", facility, code)).append(BundleUtil.getString(bundle, key, args)).toString();
        return msg;
    }
}
