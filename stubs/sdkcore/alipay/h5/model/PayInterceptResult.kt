// Stand-in for the result that Alipay's PayTask hands its callback (see PayTask in stubs/).
package sdkcore.alipay.h5.model

class PayInterceptResult(val resultCode: String) {
    companion object {
        const val NOT_PAID = "not_paid"
    }
}
