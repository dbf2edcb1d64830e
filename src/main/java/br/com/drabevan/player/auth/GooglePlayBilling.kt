/*
 * Sells one annual subscription through Google Play. The flow connects a BillingClient, looks up
 * that subscription's details, and opens the purchase screen with its first offer. Purchased
 * results are sent to the app's server for checking, and only then acknowledged. Progress and
 * errors reach the user as Portuguese strings through the status callback.
 */
package br.com.drabevan.player.auth

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val PRO_PRODUCT = "lumi_pro_annual"

fun launchGooglePlayPro(
    activity: Activity,
    api: LumiApi,
    session: LumiSession,
    scope: CoroutineScope,
    status: (String) -> Unit,
) {
    // The purchase listener built below calls processPurchases, which uses client before build()
    // has assigned it. It is declared lateinit because the listener only fires after
    // launchBillingFlow, when client is already set.
    lateinit var client: BillingClient
    fun processPurchases(purchases: List<Purchase>) {
        // Only purchases in the PURCHASED state go on; pending ones are left untouched by this
        // handler.
        purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach { purchase ->
            scope.launch {
                status("Validando sua assinatura…")
                // If verification throws, the acknowledgement and the success message are both
                // skipped, and onFailure shows the exception message or a fallback.
                runCatching {
                    api.verifyGooglePlayPurchase(session.token, PRO_PRODUCT, purchase.purchaseToken)
                    // Only acknowledge once the server has accepted the purchase.
                    if (!purchase.isAcknowledged) {
                        withContext(Dispatchers.IO) {
                            client.acknowledgePurchase(
                                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
                            ) {}
                        }
                    }
                    status("LUMI PRO ativado com sucesso.")
                }.onFailure { status(it.message ?: "Não foi possível validar a compra.") }
            }
        }
    }
    // In the listener, OK hands the purchases on, with null treated as an empty list. A user
    // cancel is silent, and any other code shows the library's debug message.
    client = BillingClient.newBuilder(activity)
        .enablePendingPurchases()
        .setListener { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) processPurchases(purchases.orEmpty())
            else if (result.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                status("Não foi possível iniciar a assinatura (${result.debugMessage}).")
            }
        }
        .build()
    client.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
            // Any non-OK setup result stops here, before products are queried.
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                status("Google Play indisponível neste aparelho.")
                return
            }
            val query = QueryProductDetailsParams.newBuilder().setProductList(listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(PRO_PRODUCT).setProductType(BillingClient.ProductType.SUBS).build(),
            )).build()
            client.queryProductDetailsAsync(query) { billingResult, products ->
                val product = products.firstOrNull()
                val offer = product?.subscriptionOfferDetails?.firstOrNull()
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || product == null || offer == null) {
                    status("A assinatura LUMI PRO ainda não está publicada na Google Play.")
                    return@queryProductDetailsAsync
                }
                client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product).setOfferToken(offer.offerToken).build(),
                )).build())
            }
        }
        // The connection is not retried, so the user must start the purchase again.
        override fun onBillingServiceDisconnected() { status("A Google Play foi desconectada. Tente novamente.") }
    })
}
