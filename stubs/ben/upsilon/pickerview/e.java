// Stand-in for the wheel picker ben.upsilon.pickerview (not served), under the name its caller
// uses: told when an item of a wheel is tapped.
package ben.upsilon.pickerview;

public interface e {

    void onItemClicked(WheelView wheel, int item);
}
