/*
 * Records a chassis bay's index and whether it is occupied. The no-argument form gives index -1
 * and not present, and only the package and subclasses can change either value.
 */
package tw.com.obterel.bladeserver;

public class Bay {

    protected int bayIndex;
    protected boolean present;

    protected Bay() {
        this(-1, false);
    }

    protected Bay(int index, boolean present) {
        bayIndex = index;
        this.present = present;
    }

    public int getBayIndex() {
        return bayIndex;
    }

    protected void setBayIndex(int index) {
        bayIndex = index;
    }

    public boolean isPresent() {
        return present;
    }

    protected void setPresent(boolean present) {
        this.present = present;
    }
}
