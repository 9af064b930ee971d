/**
 * Stand-in for the billing SDK, which cannot be had. It answers a fee request with the SMS to
 * send; under MicroEmulator the message cannot be sent, so a purchase never completes.
 */
public class FeeService {
    /**
     * The service number the purchase messages go to.
     */
    private static final String SERVICE_NUMBER = "10660000";

    public static FeeInfo request(String appId, String channelId, String a, String b, String fee) {
        int total = Integer.parseInt(fee);
        return new FeeInfo(2, total / 2, appId + channelId + a + b, SERVICE_NUMBER,
                "\u6e29\u99a8\u63d0\u793a\uff1a\u6bcf\u6761\u77ed\u4fe1\u53d1\u51fa\u540e\u8bf7\u7a0d\u5019\u3002");
    }
}
