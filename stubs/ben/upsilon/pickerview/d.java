// Stand-in for the wheel picker ben.upsilon.pickerview (not served), under the name its caller
// uses: told when a wheel's current item changes.
package ben.upsilon.pickerview;

public interface d {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
