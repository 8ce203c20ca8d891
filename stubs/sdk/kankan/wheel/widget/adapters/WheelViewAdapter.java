// Stand-in for the kankan wheel widget library, which is not served: what a wheel shows.
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {

    int getItemsCount();

    CharSequence getItemText(int index);
}
