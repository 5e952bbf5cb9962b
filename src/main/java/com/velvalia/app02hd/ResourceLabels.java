/*
 * Turns numeric device-setting codes into display strings from the app's string resources, giving
 * one label per input element in the same order. getInstance stores the given context on every
 * call, overwriting the previous one, and creates one shared instance on first use, so every label
 * method reads its strings from the context supplied most recently. Code-mapping methods give an
 * empty string or leave null for codes they do not know, while count-based methods append a
 * localized unit or a running number. The methods differ in whether null or empty input returns
 * null or an empty array.
 */
package com.velvalia.app02hd;

import android.content.Context;

public class ResourceLabels {
    private static ResourceLabels instance;
    private static Context appContext;

    /**
     * Synchronized so two first callers cannot create two instances. The stored context is
     * replaced on each call, even after the instance already exists.
     */
    public synchronized static ResourceLabels getInstance(Context context) {
        appContext = context;
        if (instance == null) {
            instance = new ResourceLabels();
        }
        return instance;
    }

    /**
     * Only the array's length matters; its values are ignored and numbering starts at 1, so three
     * entries give the channel prefix string followed by 1, 2 and 3. A null array throws
     * NullPointerException and an empty one returns an empty array.
     */
    public String[] channelPrefixNames(byte[] channelNos) {
        String[] channelNames;
        int i;

        channelNames = new String[channelNos.length];
        if (channelNos.length > 0) {
            for (i = 0; i < channelNos.length; i++) {
                channelNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.camera_channel_prefix_name) + " " + (i + 1);
            }
        }
        return channelNames;
    }

    /**
     * Null or empty input returns null, not an empty array. Each label is the number, a space and
     * then the unit string; for example, {5, 10} gives 5 and 10, each followed by the unit.
     */
    public String[] sirenDuringLabels(int[] duration) {
        if (duration == null || duration.length == 0)
            return null;

        String[] labels = new String[duration.length];
        for (int i = 0; i < duration.length; i++) {
            labels[i] = duration[i] + " " + appContext.getString(jp.co.optex.optexvision.R.string.txtSirenDuringUnit);
        }
        return labels;
    }


    /**
     * Like channelPrefixNames, except that null input returns null. Values are still ignored and
     * numbering starts at 1.
     */
    public String[] brightnessPrefixNames(byte[] brightnessNos) {

        int i;

        if (brightnessNos == null)
            return null;

        String[] brightnessNames = new String[brightnessNos.length];

        for (i = 0; i < brightnessNos.length; i++) {
            brightnessNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.video_brightness_prefix_name) + " " + (i + 1);
        }

        return brightnessNames;
    }

    /**
     * Codes 0, 1 and 2 map to three environment strings, and any other code gives an empty string
     * in that slot. Null input returns null and empty input returns an empty array.
     */
    public String[] environmentNames(byte[] environmentNos) {

        String[] environmentNames;
        int i;

        if (environmentNos == null)
            return null;

        environmentNames = new String[environmentNos.length];
        if (environmentNos.length > 0) {
            i = 0;
            for (byte env : environmentNos) {
                switch (env) {
                    case 0:
                        environmentNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.video_environment_indoor50hz);
                        break;

                    case 1:
                        environmentNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.video_environment_indoor60hz);
                        break;

                    case 2:
                        environmentNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.video_environment_outdoor);
                        break;

                    default:
                        environmentNames[i] = "";
                        break;
                }

                i++;
            }
        }
        return environmentNames;
    }

    /**
     * Codes 0 to 3 map to the normal, flip, mirror and combined flip-and-mirror strings; any other
     * code gives an empty string.
     */
    public String[] screenModeNames(byte[] modeNos) {

        String[] modeNames;
        int i;

        if (modeNos == null)
            return null;

        modeNames = new String[modeNos.length];
        if (modeNos.length > 0) {
            i = 0;
            for (byte mode : modeNos) {
                switch (mode) {
                    case 0:
                        modeNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.video_screen_normal);
                        break;

                    case 1:
                        modeNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.video_screen_flip);
                        break;

                    case 2:
                        modeNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.video_screen_mirror);
                        break;

                    case 3:
                        modeNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.video_screen_flip_and_mirror);
                        break;

                    default:
                        modeNames[i] = "";
                        break;
                }

                i++;
            }
        }
        return modeNames;
    }

    /**
     * Same shape as sirenDuringLabels but with the frame rate unit, so null or empty input also
     * returns null here.
     */
    public String[] frameRateNames(int[] frameRate) {
        if (frameRate == null || frameRate.length == 0)
            return null;

        String[] frameRateLabels = new String[frameRate.length];
        for (int i = 0; i < frameRate.length; i++) {
            frameRateLabels[i] = frameRate[i] + " " + appContext.getString(jp.co.optex.optexvision.R.string.txtFrameRateUnit);
        }

        return frameRateLabels;
    }

    /**
     * Recognises codes 2, 4, 5 and 6, with 5 and 6 sharing the HD label; any other code, including
     * 1 and 3, gives an empty string.
     */
    public String[] qualityNames(byte[] qualityNos) {
        String[] qualityNames;
        int i;

        if (qualityNos == null)
            return null;

        qualityNames = new String[qualityNos.length];
        if (qualityNos.length > 0) {
            i = 0;
            for (byte quality : qualityNos) {
                switch (quality) {
                    case 2:
                        qualityNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.video_quality_better_streaming);
                        break;

                    case 4:
                        qualityNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.video_quality_better_image);
                        break;

                    case 5:
                    case 6:
                        qualityNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.video_quality_hd_video);
                        break;

                    default:
                        qualityNames[i] = "";
                }

                i++;
            }
        }

        return qualityNames;
    }

    /**
     * Uses the same three strings as qualityNames but on different codes: here 5 gives the
     * better-image string, which qualityNames gives for 4. So {2, 4} yields the streaming string
     * and then an empty string.
     */
    public String[] shortQualityNames(byte[] qualityNos) {
        String[] qualityNames;
        int i;

        if (qualityNos == null)
            return null;

        qualityNames = new String[qualityNos.length];
        if (qualityNos.length > 0) {
            i = 0;
            for (byte quality : qualityNos) {
                switch (quality) {
                    case 2:
                        qualityNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.video_quality_better_streaming);
                        break;

                    case 5:
                        qualityNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.video_quality_better_image);
                        break;

                    case 6:
                        qualityNames[i] = appContext.getString(jp.co.optex.optexvision.R.string.video_quality_hd_video);
                        break;

                    default:
                        qualityNames[i] = "";
                }

                i++;
            }
        }
        return qualityNames;
    }

    /**
     * Starts from the no-cloud string, so any type outside 1 to 5, including 0 or a negative
     * value, returns that string.
     */
    public String cloudName(int type)
    {
        String cloudName;
        cloudName = appContext.getResources().getString(jp.co.optex.optexvision.R.string.txtCloudNull);
        switch (type)
        {
            case 1:
                cloudName=appContext.getResources().getString(jp.co.optex.optexvision.R.string.txtCloudGoogle);
                break;

            case 2:
                cloudName=appContext.getResources().getString(jp.co.optex.optexvision.R.string.txtCloudDropbox);
                break;

            case 3:
                cloudName=appContext.getResources().getString(jp.co.optex.optexvision.R.string.txtCloudiCLoud);
                break;

            case 4:
                cloudName=appContext.getResources().getString(jp.co.optex.optexvision.R.string.txtCloudOneDrive);
                break;

            case 5:
                cloudName=appContext.getResources().getString(jp.co.optex.optexvision.R.string.txtCloudBaiduCloud);
                break;

            default:break;
        }

        return cloudName;
    }


    /**
     * Recognised codes are 0, 1, 3 and 11; any other code, such as 2, leaves that slot null
     * because no branch assigns it. Null input returns null.
     */
    public String[] detectModeNames(byte[] modeNos) {
        String[] results;

        if (modeNos == null)
            return null;

        results = new String[modeNos.length];
        for (int i = 0; i < modeNos.length; i++) {
            if (modeNos[i] == 0)
                results[i] = appContext.getString(jp.co.optex.optexvision.R.string.detect_mode_off);
            else if (modeNos[i] == 1)
                results[i] = appContext.getString(jp.co.optex.optexvision.R.string.detect_mode_pir);
            else if (modeNos[i] == 3)
                results[i] = appContext.getString(jp.co.optex.optexvision.R.string.detect_mode_software);
            else if(modeNos[i] == 11)
                results[i] = appContext.getString(jp.co.optex.optexvision.R.string.detect_mode_ipd);
        }

        return results;
    }

    /**
     * 转换数据
     */
    public String[] intToStrings(int[] scryptToken) {
        // Gives the decimal string of each int; for example, {7, -3} gives "7" and "-3". Null or
        // empty input returns null.
        String[] results;

        if (scryptToken == null || scryptToken.length == 0)
            return null;

        results = new String[scryptToken.length];
        for (int i = 0; i < scryptToken.length; i++) {
            results[i] = Integer.toString(scryptToken[i]);
        }
        return results;
    }

    /**
     * 调光模式
     */
    public String[] lightAutoNames(int[] types)
    {
        // Types 0, 1 and 2 map to the manual, sunrise and trigger strings, and other values leave
        // that slot null. Null input returns null, while an empty array returns an empty array.
        if (types == null)
            return null;

        String[] results = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == 0)
                results[i] = appContext.getString(jp.co.optex.optexvision.R.string.light_auto_by_manual);
            else if (types[i] == 1)
                results[i] = appContext.getString(jp.co.optex.optexvision.R.string.light_auto_by_sunrise);
            else if (types[i] == 2)
                results[i] = appContext.getString(jp.co.optex.optexvision.R.string.light_auto_by_trigger);
        }

        return results;
    }

    /**
     * Intensities 0, 1 and 2 map to the off, low and high strings; any other value leaves that
     * slot null.
     */
    public String[] motionDetectionNames(byte[] intensities) {

        String[] results;

        if (intensities == null)
            return null;

        results = new String[intensities.length];

        for (int i = 0; i < intensities.length; i++) {
            if (intensities[i] == 0)
                results[i] = appContext.getString(jp.co.optex.optexvision.R.string.motion_detection_off);
            else if (intensities[i] == 1)
                results[i] = appContext.getString(jp.co.optex.optexvision.R.string.motion_detection_low);
            else if (intensities[i] == 2)
                results[i] = appContext.getString(jp.co.optex.optexvision.R.string.motion_detection_high);
        }

        return results;
    }

    /**
     * Byte version of sirenDuringLabels. Java bytes are signed, so a stored value above 127 prints
     * as a negative number; for example, (byte) 200 prints as -56.
     */
    public String[] sirenDuringLabelList(byte[] duration) {
        if (duration == null || duration.length == 0)
            return null;

        String[] labels = new String[duration.length];
        for (int i = 0; i < duration.length; i++) {
            labels[i] = duration[i] + " " + appContext.getString(jp.co.optex.optexvision.R.string.txtSirenDuringUnit);
        }
        return labels;
    }

    /**
     * Each byte is used directly as an index into the siren volume string array, so 0 picks its
     * first entry. A negative value, or one at or past the array's length, throws
     * ArrayIndexOutOfBoundsException.
     */
    public String[] sirenVolumeNames(byte[] duration) {
        if (duration == null || duration.length == 0)
            return null;

        String[] labels = appContext.getResources().getStringArray(jp.co.optex.optexvision.R.array.siren_volume);
        String[] names = new String[duration.length];

        for (int i = 0; i < duration.length; i++) {
            names[i] = labels[duration[i]];
        }

        return names;
    }
}
