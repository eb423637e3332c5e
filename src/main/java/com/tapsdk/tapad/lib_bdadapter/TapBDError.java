/*
 * Turns a free-text failure reason into a numeric code and message: the trimmed reason, or the
 * default when null or blank, is searched first for a labelled code, then for a bare
 * six-to-ten-digit number, and no-fill wording maps to 0; anything else gets UNKNOWN_CODE.
 */
package com.tapsdk.tapad.lib_bdadapter;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TapBDError {
    static final int UNKNOWN_CODE = 9998;

    /**
     * Captures up to ten digits after a code label, with leading zeros dropped, e.g. "error_code:
     * 0042" gives 42.
     */
    private static final Pattern NAMED_CODE = Pattern.compile(
            "(?i)(?:error[_\\s-]*code|code|错误码)\\s*[\\\"':=：-]*\\s*0*([0-9]{1,10})"
    );
    /**
     * Matches a standalone number of six to ten significant digits with one optional leading zero,
     * e.g. "failed 3040001" gives 3040001.
     */
    private static final Pattern DOCUMENTED_CODE = Pattern.compile(
            "(?<![0-9])0?([1-9][0-9]{5,9})(?![0-9])"
    );

    final int code;
    final String message;

    private TapBDError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    static TapBDError fromReason(String reason, String defaultMessage) {
        String message = reason == null || reason.trim().isEmpty()
                ? defaultMessage
                : reason.trim();
        Integer code = findCode(NAMED_CODE, message);
        if (code == null) {
            code = findCode(DOCUMENTED_CODE, message);
        }
        if (code == null && isNoFill(message)) {
            code = 0;
        }
        return new TapBDError(code == null ? UNKNOWN_CODE : code, message);
    }

    private static Integer findCode(Pattern pattern, String message) {
        Matcher matcher = pattern.matcher(message);
        if (!matcher.find()) {
            return null;
        }
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static boolean isNoFill(String message) {
        String normalized = message.toLowerCase(Locale.US);
        return normalized.contains("无广告")
                || normalized.contains("无填充")
                || normalized.contains("no ad")
                || normalized.contains("no fill");
    }
}
