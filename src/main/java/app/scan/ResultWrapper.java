package app.scan;

import localdetection.LocalDetection;

public class ResultWrapper {
    private LocalDetection mlResult;
    private servicedetection.ServiceDetection barcodeResult;

    public Float getConfidence() {
        return mlResult != null ? mlResult.getConfidence() : barcodeResult.getConfidence();
    }

    public Float getSize() {
        return mlResult != null ? mlResult.getSize() : barcodeResult.getSize();
    }

    public float getRotation() {
        return mlResult != null ? mlResult.getRotation() : barcodeResult.getRotation();
    }

    public Float getWeight() {
        return mlResult != null ? mlResult.getWeight() : barcodeResult.getWeight();
    }

    public Integer getLabelIndex() {
        return mlResult != null ? mlResult.getLabelIndex() : barcodeResult.getLabelIndex();
    }

    public ResultWrapper(LocalDetection localDetection) {
        mlResult = localDetection;
    }

    public ResultWrapper(servicedetection.ServiceDetection serviceDetection) {
        barcodeResult = serviceDetection;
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
            if (previous < 0) {
                break;
            }
            index = previous - 1;
            chars[previous] = (char) (text.charAt(previous) ^ 0x2f);
        }
        return new String(chars);
    }
}
