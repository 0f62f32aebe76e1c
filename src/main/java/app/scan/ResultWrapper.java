/*
 * Gives both detection kinds a single read interface. Each instance holds exactly one result, set
 * by whichever constructor was used. Every getter reads the local result when present and
 * otherwise reads the service result.
 */
package app.scan;

import localdetection.LocalDetection;

public class ResultWrapper {
    private LocalDetection localResult;
    /**
     * Stays null when the local constructor was used, and the local field stays null for the
     * service constructor.
     */
    private servicedetection.ServiceDetection serviceResult;

    public Float getConfidence() {
        // Null-checks only the local result, so the service branch assumes the service constructor
        // set its field.
        return localResult != null ? localResult.getConfidence() : serviceResult.getConfidence();
    }

    public Float getSize() {
        return localResult != null ? localResult.getSize() : serviceResult.getSize();
    }

    public float getRotation() {
        return localResult != null ? localResult.getRotation() : serviceResult.getRotation();
    }

    public Float getWeight() {
        return localResult != null ? localResult.getWeight() : serviceResult.getWeight();
    }

    public Integer getLabelIndex() {
        return localResult != null ? localResult.getLabelIndex() : serviceResult.getLabelIndex();
    }

    public ResultWrapper(LocalDetection localDetection) {
        localResult = localDetection;
    }

    public ResultWrapper(servicedetection.ServiceDetection serviceDetection) {
        serviceResult = serviceDetection;
    }

    // Walks the string from the end, XOR-ing characters alternately with 0x71 and 0x2f.
    public static String decodeString(Object obj) {
        String text = (String) obj;
        int length = text.length();
        char[] chars = new char[length];
        int index = length - 1;
        while (index >= 0) {
            char current = text.charAt(index);
            int previous = index - 1;
            chars[index] = (char) (current ^ 0x71);
            // For odd lengths the walk ends on index 0 with no partner, and this break stops
            // before reading index -1.
            if (previous < 0) {
                break;
            }
            index = previous - 1;
            chars[previous] = (char) (text.charAt(previous) ^ 0x2f);
        }
        return new String(chars);
    }
}
