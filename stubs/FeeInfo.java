/**
 * Stand-in for the billing SDK, which cannot be had: the SMS to send for one fee. It has no
 * alternate message.
 */
public class FeeInfo {
    private int unitFee;
    private int count;
    private String content;
    private String address;
    private String tip;

    public FeeInfo(int unitFee, int count, String content, String address, String tip) {
        this.unitFee = unitFee;
        this.count = count;
        this.content = content;
        this.address = address;
        this.tip = tip;
    }

    public int getUnitFee() {
        return unitFee;
    }

    public int getCount() {
        return count;
    }

    public String getContent() {
        return content;
    }

    public String getAddress() {
        return address;
    }

    public String getAltContent() {
        return null;
    }

    public String getAltAddress() {
        return null;
    }

    public String getTip() {
        return tip;
    }
}
