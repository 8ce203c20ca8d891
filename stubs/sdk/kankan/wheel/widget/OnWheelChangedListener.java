// Stand-in for the kankan wheel widget library, which is not served: told when a wheel's
// current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
