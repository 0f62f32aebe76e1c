/*
 * Callback that receives each Failure; the Builder calls it when validation rejects a setting.
 */
package liveness;

public interface LivenessListener {
    void onFailure(Failure failure);
}
