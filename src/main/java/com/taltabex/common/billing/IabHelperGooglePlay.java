/*
 * Connects the app's billing layer to Google Play Billing. DoStartSetup builds and connects the
 * BillingClient, whose purchase listener sends each new purchase through handlePurchase (signature
 * check, then acknowledge) before success reaches mPurchaseListener. DoQueryInventoryAsync fetches
 * product details and then owned purchases, and keeps only validly signed ones in a fresh
 * Inventory, which finishInventoryQuery publishes to the inventory field. DoLaunchPurchaseFlow
 * re-queries product details, picks offer tokens and opens the Play purchase screen. The
 * billingClient field is assigned only in DoStartSetup, so setup must run before any query,
 * consume, acknowledge or purchase call.
 */
package com.taltabex.common.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.taltabex.common.CommonUtilities;
import com.taltabex.common.PurchaseManagerCommon;
import com.taltabex.common.nTrackLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play Billing implementation of {@link IabHelper}.
 */
public class IabHelperGooglePlay extends IabHelper {
    public IabHelperGooglePlay(Context _ctx, String _base64PublicKey) {
        super(_ctx, _base64PublicKey);
    }

    static String TAG = "IabHelperGooglePlay";

    BillingClient billingClient;

    /**
     * Keeps the setup listener from hearing about a failure twice when the connection callback
     * fires more than once; nothing in this class resets it.
     */
    boolean mSetupFailureReported = false;

    /**
     * Stays null until the first inventory query finishes, then is replaced as a whole;
     * IsInventoryInitialized reports which state it is in.
     */
    Inventory inventory = null;

	/**
	 * Creates the client, stores it and starts an asynchronous connection; the setup listener is
	 * told only from the connection callback.
	 */
	@Override
	public void DoStartSetup(final Activity activity, final OnIabSetupFinishedListener listener, final OnIabPurchaseFinishedListener tmpPurchaseListener) {

		// Receives the outcome of flows opened by DoLaunchPurchaseFlow. Codes are BillingClient
		// response codes: 0 is OK, 1 is user cancelled, 4 is item unavailable. Each non-OK case
		// becomes an IabResult error passed on with a null purchase.
		PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
			
			// A code of 0 with a null purchase list is not caught here; it falls to the last
			// branch and is reported as -1006.
			if (result.getResponseCode() == 0 && purchases != null ) {
                for (Purchase purchase : purchases) {
					// Each purchase is verified and acknowledged on its own, so the listener hears
					// once per purchase, not once per batch.
					handlePurchase(purchase);
				} 
            } else if (result.getResponseCode() == 1) {
				IabResult res = new IabResult(-1005, "User canceled.");
				if (mPurchaseListener != null) {
					mPurchaseListener.onIabPurchaseFinished(res, null);
				}
            } 
			else if( result.getResponseCode() == 4 ) {
				IabResult res = new IabResult(-1012, "Item unavailable.");
				if (mPurchaseListener != null) {
					mPurchaseListener.onIabPurchaseFinished(res, null);
				}
			} 
			else {
				IabResult res = new IabResult(-1006, "Problem purchashing item.");
				if (mPurchaseListener != null) {
					mPurchaseListener.onIabPurchaseFinished(res, null);
				}
			}
       }
    };

		// build() checks the context, the listener and the pending purchases support itself.
		BillingClient tmpBillingClient = BillingClient.newBuilder(activity)
				.setListener(purchasesListener)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.build();
		// Stored before connecting so that dispose can end this connection even if setup never
		// finishes.
		billingClient = tmpBillingClient;

		tmpBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				
				// After disposal a late callback must not notify the listener or change setup
				// state.
				if (mDisposed) 
					return;
							
				// On failure the library's response code is passed through unchanged as the
				// IabResult code.
				if (billingResult.getResponseCode() != 0) {
					logDebug("Billing setup failed: " + Integer.toString(billingResult.getResponseCode()) + " " + billingResult.getDebugMessage());
					// report the failure only once and only before setup completed
					if (!mSetupDone && !mSetupFailureReported) {
						mSetupFailureReported = true;
						if (listener != null) {
							listener.onIabSetupFinished(new IabResult(billingResult.getResponseCode(), "Billing service unavailable."));
						}
					}
				} else if (!mSetupDone) {
					// If a NullPointerException is raised here, failure is reported and mSetupDone
					// stays false, so a later successful callback can still finish setup.
					try {
						nTrackLog.d(TAG, "Billing service connected.");
						queryPurchases();
						mSetupDone = true;
						// Set on every successful connection, with no feature check.
						mSubscriptionsSupported = true;
					} catch(NullPointerException e) {
						if (listener != null) {
							listener.onIabSetupFinished(new IabResult(-1001, "NullPointerException while setting up in-app billing."));
						}
						
						e.printStackTrace();
						return;
					}

					// Success is reported only the first time; once mSetupDone is set, a later OK
					// callback skips both branches.
					if (listener != null) {
						listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Only logged; nothing reconnects here, which is why DoLaunchPurchaseFlow checks
				// isReady before launching.
				logDebug("Billing service disconnected.");
			}
		});
    }

	@Override
	public void dispose() {
		// The base disposal runs first, and the connection callback checks mDisposed to ignore
		// results that arrive late.
		super.dispose();
		// A new client connects at each setup, so the old connection is closed here.
		if (billingClient != null)
			billingClient.endConnection();
	}

	/**
	 * Requires IsInventoryInitialized() to be true, because inventory is used directly.
	 */
	@Override
	public ProductDetails inventoryGetSkuDetails(String _productId)
	{
		return inventory.getSkuDetails(_productId);
	}

	@Override
	public void inventoryAddPurchase(Purchase _purchase)
	{
		inventory.addPurchase(_purchase);
	}

	@Override
	public boolean IsInventoryInitialized() { return inventory != null; }

	@Override
	public List<String> inventoryGetAllOwnedSkus() {
		// Before any inventory query, both list getters return a new empty list, never null.
		if (inventory != null) 	return inventory.getAllOwnedSkus();
		else 					return new ArrayList<String>();
	}

	@Override
	public List<String> inventoryGetAllSkus() {
		if (inventory != null) 	return inventory.getAllSkus();
		else 					return new ArrayList<String>();
	}

	/**
	 * Like inventoryGetSkuDetails, this needs a finished inventory query.
	 */
	@Override
	public Purchase inventoryGetPurchase( String _productId) {
		return inventory.getPurchase(_productId);
	}

	@Override
	public boolean inventoryHasPurchase(String _productId) {
		// Returns false until an inventory exists, so it can be called at any time.
		if (inventory != null)  return inventory.hasPurchase(_productId);
		else      				return false;
	}

	@Override
	public void consume(final Purchase itemInfo, final boolean sendResult) throws IabException {
		// Both state checks throw IllegalStateException; they are turned into IabException -1010
		// so callers deal with one checked type.
		try {
			checkNotDisposed();
			checkSetupDone("consume");
		}
		catch(IllegalStateException ex) {
			IabException iabEx = new IabException(-1010, "illegal state");
			throw iabEx;
		}		

		final String token = itemInfo.getPurchaseToken();
		final String sku = PurchaseManagerCommon.GetSkuForPurchase(itemInfo);
		// A purchase whose sku cannot be worked out is skipped quietly, with no error and no
		// listener call.
		if(sku == null) {
            return;
        }
		// A null or empty token raises IabException -1007 before any call is made to the library.
		if (token == null || token.equals("")) {
			logError("Can't consume " + sku + ". No token.");
			throw new IabException(-1007, "PurchaseInfo is missing token for sku: "
					+ sku + " " + itemInfo);
		}

		logDebug("Consuming sku: " + sku + ", token: " + token);

		String tmpToken = itemInfo.getPurchaseToken();
            // ConsumeParams.Builder.build() refuses a missing token.
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(tmpToken).build();
            // Success reaches mPurchaseListener only when sendResult is true; a failure is only
            // logged, so the caller hears nothing.
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                 @Override
                 public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    if (billingResult.getResponseCode() == 0) {
                        logDebug("Successfully consumed sku: " + sku);				
                        if (mPurchaseListener != null && sendResult) {
                            mPurchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), itemInfo);
                        }
                    }
                    else {
                        logDebug("Error consuming consuming sku " + sku + ". " + outToken + " result code: " + Integer.toString(billingResult.getResponseCode()) + " - " + billingResult.getDebugMessage());
                    }
            }
           });
    }

    /**
     * True while a purchase query is in flight, so overlapping calls to queryPurchases are
     * dropped; processQueriedPurchases and the catch blocks clear it.
     */
    boolean querying = false;

	@Override
	public void queryPurchases() {
		// Before setup, or while a query is running, the call does nothing and notifies no one.
		if (!mSetupDone || querying) {
			return;
		}

		querying = true;

		try {
			// Asks for one product type only, the one getPurchaseType returns.
			QueryPurchasesParams purchasesQuery = QueryPurchasesParams.newBuilder().setProductType(getPurchaseType()).build();
			billingClient.queryPurchasesAsync(purchasesQuery,
						(br, purchases) -> processQueriedPurchases(br, purchases));
		} catch (ExceptionInInitializerError e) {
			querying = false;
			nTrackLog.i(TAG, "ExceptionInInitializerError in queryPurchase()");
		} catch (NullPointerException e) {
			querying = false;
			nTrackLog.i(TAG, "NullPointerException in queryPurchase()");
		} catch (NoClassDefFoundError e) {
			querying = false;
			nTrackLog.i(TAG, "NoClassDefFoundError in queryPurchase()");
		}
    }

    /**
     * Checks the purchase's original JSON and signature against mSignatureBase64; a failure is
     * logged with the sku.
     */
    private boolean hasValidSignature(Purchase purchase) {
        if (Security.verifyPurchase(mSignatureBase64, purchase.getOriginalJson(), purchase.getSignature())) {
            return true;
        }
        logError("Purchase signature verification FAILED for sku " + PurchaseManagerCommon.GetSkuForPurchase(purchase));
        return false;
    }

    /**
     * Dropped: purchases whose signature fails, with no report. Reported as success at once:
     * purchases already acknowledged. Acknowledged first, then reported only if that succeeds: the
     * rest. The BillingResult is not read.
     */
    private void processQueriedPurchases(BillingResult br, List<Purchase> purchases) {
        for (final Purchase purchase : purchases) {
            if (!hasValidSignature(purchase)) {
                continue;
            }
            if (purchase.isAcknowledged()) {
                if (mPurchaseListener != null) {
                    mPurchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
                }
            } else {
                String token = purchase.getPurchaseToken();

                    // Captures the purchase so that the asynchronous reply can report that same
                    // purchase.
                    AcknowledgePurchaseResponseListener q = r -> {
                        if (r.getResponseCode() == 0) {
                            if (mPurchaseListener != null) {
                                mPurchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
                            }
                        } else {
                            logDebug("Failed purchase acknowledge on queryPurchases: " + Integer.toString(r.getResponseCode()) + r.getDebugMessage());
                        }
                    };

                    // AcknowledgePurchaseParams.Builder.build() refuses a missing token.
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, q);
            }
        }

        // Cleared once the acknowledge requests are sent, not when they finish, so a new query can
        // overlap pending acknowledgements.
        querying = false;
    }

	/**
	 * Recognises only '€' and '£', at the start or end of the trimmed text; anything else,
	 * including null or blank, gives "$". For example " 9,99 €" trims to "9,99 €", whose last
	 * character is '€'.
	 */
	@Override
	public String GetCurrencySymbolFromFormattedPrice(String formattedPrice) {
		String trimmedPrice;
		char symbol = '$';

		if(formattedPrice == null) {
			return "$";
		}

		if(formattedPrice.isEmpty()) {
			return "$";
		}
		trimmedPrice = formattedPrice.trim();
		if(trimmedPrice == null) {
			return "$";
		}
		if(trimmedPrice.isEmpty()) {
			return "$";
		}

		// Euro is checked at both ends before pound, so a string with both symbols gives '€'.
		if( trimmedPrice.charAt(0) == '€') {
			symbol = '€';
			return Character.toString(symbol);
		}

		if( trimmedPrice.charAt(trimmedPrice.length()-1) == '€') {
			symbol = '€';
			return Character.toString(symbol);
		}

		if( trimmedPrice.charAt(0) == '£') {
			symbol = '£';
			return Character.toString(symbol);
		}

		if( trimmedPrice.charAt(trimmedPrice.length()-1) == '£') {
			symbol = '£';
			return Character.toString(symbol);
		}
		return "$";
	}

	/**
	 * Runs in two asynchronous steps: product details first, then owned purchases of the same
	 * type, which finishInventoryQuery merges into one Inventory.
	 */
	@Override
	public void DoQueryInventoryAsync(List<String> moreSkus, final List<String> moreSubscriptionsSkus, final QueryInventoryFinishedListener listener, final boolean checkLogged) {
				// Details are asked for with the list that matches the current purchase type:
				// moreSkus for in-app, otherwise moreSubscriptionsSkus. inAppSkus keeps moreSkus
				// for finishInventoryQuery.
				final List<String> inAppSkus = moreSkus;
				List<ProductOfferId> queryProductsList = GetProductOfferListFromSkus(IabHelper.isPurchaseTypeInapp() ? moreSkus : moreSubscriptionsSkus);
				QueryProductDetailsParams.Builder productQueryList = GetProductsListFromSkus( queryProductsList, IabHelper.getPurchaseType());

				// A null builder means building failed; returning here leaves the listener without
				// any callback.
				if(productQueryList == null)
					return;

					billingClient.queryProductDetailsAsync( productQueryList.build(), new ProductDetailsResponseListener() {
					@Override
					public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details) {
						// With no details list, failure is reported with the library code, and the
						// inventory field keeps its earlier value.
						List<ProductDetails> skuDetails = details.getProductDetailsList() ;
						if (skuDetails == null) {
							listener.onQueryInventoryFinished(new IabResult(result.getResponseCode(), "Failed list of available purchases"), checkLogged);
							return;
						}

						// Carries the details query's response code and an empty message; it
						// becomes the final result reported.
						final IabResult res = new IabResult(result.getResponseCode(), "");
						final Inventory inv = new Inventory();

						// Subscription offers are only logged to help diagnose problems; every
						// product's details go into the new inventory.
						for (ProductDetails skud : skuDetails) {
							if(skud.getSubscriptionOfferDetails() != null) {
								Log.d("Offers", "Product: " + skud.toString() + " num offers: " + Integer.toString(skud.getSubscriptionOfferDetails().size()) );
								for(Object o : skud.getSubscriptionOfferDetails()) {
									ProductDetails.SubscriptionOfferDetails offer = (ProductDetails.SubscriptionOfferDetails) o;
									Log.d("Offers", "base plan: " + skud.getProductId() + " Offer: " + (offer.getOfferId() != null ? offer.getOfferId() : "null"));
								}
							}
							inv.addSkuDetails(skud);

						}
						// then query the owned purchases
						BillingClient tmpBillingClient = billingClient;

						// The same product type is used as for the details query, so in-app and
						// subscription purchases never mix in this step.
						QueryPurchasesParams purchasesQuery = QueryPurchasesParams.newBuilder().setProductType(getPurchaseType()).build();
						tmpBillingClient.queryPurchasesAsync(purchasesQuery,
								(r, list) ->{
							finishInventoryQuery(inv, res, inAppSkus , listener, checkLogged, r, list);

								});
					}
				});
			}

			/**
			 * Product details are fetched again so the library gets fresh ProductDetails objects
			 * and offer tokens for the flow it launches.
			 */
			@Override
			public void DoLaunchPurchaseFlow(final Activity activity, List<ProductOfferId> queryProductsList, boolean subscriptions) {
				// "subs" and "inapp" are the library's product type strings.
				final String itemType = subscriptions ? "subs" : "inapp";

				try {
					QueryProductDetailsParams.Builder productQueryList = GetProductsListFromSkus( queryProductsList, itemType);
					if(productQueryList == null)
						return;

					QueryProductDetailsParams mLocalParams = productQueryList.build();
					billingClient.queryProductDetailsAsync(mLocalParams,
							(ProductDetailsResponseListener)(br, detailsResult) -> {
						// An empty or missing details list ends the flow quietly, with no listener
						// call.
						List<ProductDetails> list = detailsResult.getProductDetailsList();
						if (list == null || list.size() == 0) {
							return;
						}

						ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

						for (ProductDetails productDetails2 : list) {

							BillingFlowParams.ProductDetailsParams.Builder p = BillingFlowParams.ProductDetailsParams.newBuilder();
							p.setProductDetails(productDetails2);

							// The one-time offer token is used when present. For "subs" it is always
							// replaced by the matched offer token, and a subscription with no
							// matching offer is left out of the flow.
							if(productDetails2.getOneTimePurchaseOfferDetails() != null) {
								String ts = productDetails2.getOneTimePurchaseOfferDetails().getOfferToken();
								if(ts != null)
									p.setOfferToken(ts);
							}

							if (productDetails2.getProductType().equals("subs")) {
								// The product id is matched against the requested list, so a
								// request can name a base plan and an offer for each subscription.
								ProductOfferId offer2 = GetOfferIdForProductId(productDetails2.getProductId(), queryProductsList);
								String to =  GetOfferToken(productDetails2, offer2);
								if(to == null)
									continue;
								// setOfferToken refuses an empty token.
								p.setOfferToken(to);
							}

							productDetailsParamsList.add(p.build());
						}

						// If every subscription was skipped for lack of a token, nothing is
						// launched and the listener is not told.
						if (productDetailsParamsList.size() > 0) {
							// Launching on a finishing or destroyed activity cannot show the
							// purchase screen, so the flow stops with only a log entry.
							if(activity.isFinishing() || activity.isDestroyed()) {
								logDebug("Activity is finishing/destroyed, cannot launch billing flow");
								return;
							}

							// When the connection has dropped, the caller gets -1006 rather than a
							// failed launch.
							if (!billingClient.isReady()) {
								logDebug("BillingClient is not ready, cannot launch billing flow");
								IabResult result = new IabResult(-1006, "Billing service not ready.");
								if (mPurchaseListener != null) {
									mPurchaseListener.onIabPurchaseFinished(result, null);
								}
								return;
							}

							// build the billing flow parameters; build() checks the product list
							BillingFlowParams mainBillingFlowParams = BillingFlowParams.newBuilder()
									.setProductDetailsParamsList(productDetailsParamsList)
									.build();

							try {
								// A zero code only means the purchase screen was shown; the
								// purchase result comes later through the listener set in
								// DoStartSetup.
								BillingResult billingResult = billingClient.launchBillingFlow(activity, mainBillingFlowParams);

								if (billingResult.getResponseCode() != 0) {
									logDebug("launchBillingFlow failed: " + billingResult.getDebugMessage());
									IabResult result = new IabResult(-1006, "Failed to launch billing flow.");
									if (mPurchaseListener != null) {
										mPurchaseListener.onIabPurchaseFinished(result, null);
									}
								}
							} catch (Exception e) {
								logDebug("Exception launching billing flow: " + e.getMessage());
								IabResult result = new IabResult(-1006, "Exception launching billing flow.");
								if (mPurchaseListener != null) {
									mPurchaseListener.onIabPurchaseFinished(result, null);
								}
							}
						}
					});
				}
				catch (IllegalArgumentException e) {
					logDebug("IllegalArgumentException on querySkuDetailsAsync");
					return;
				}		
			}

	/**
	 * Adds the validly signed owned purchases to inv, then publishes inv and notifies the
	 * listener. Studio demo and tuner builds first load one-time product details and in-app
	 * purchases into the same inv.
	 */
	private void finishInventoryQuery(final Inventory inv,  IabResult result, List<String> inAppSkus, final QueryInventoryFinishedListener listener, final boolean checkLogged, BillingResult r, List<Purchase> purchasesList) {
          if ( purchasesList != null) {
                for (Purchase p : purchasesList) {
                    if (hasValidSignature(p)) {
                        inv.addPurchase(p);
                    }
                }
            }

            final IabResult inventoryResult = (inv == null && !result.isFailure()) ? new IabResult(6, "Null inventory") : result;

			// In these builds, in-app products are added to the inventory as well as the type that
			// DoQueryInventoryAsync already queried.
			if(CommonUtilities.IsStudioDemoStatic() || CommonUtilities.IsTunerStatic()) {
				// these builds also load the one-time product details before reporting
				List<String> skuList = new ArrayList<String> ();
				// The demo build asks for a single fixed one-time product, and the tuner build
				// asks for the in-app skus passed to the inventory query.
				if( CommonUtilities.IsStudioDemoStatic()) {
					skuList.add("ntrack_studio_pro_onetime");
				}
				else if( CommonUtilities.IsTunerStatic()) {
					skuList.addAll(inAppSkus);
				}

				List<ProductOfferId> queryProductsList = GetProductOfferListFromSkus(skuList);
				QueryProductDetailsParams.Builder productQueryList= GetProductsListFromSkus( queryProductsList, "inapp");
				// Returning here neither stores the inventory nor notifies the listener.
				if(productQueryList == null)
					return;

					billingClient.queryProductDetailsAsync( productQueryList.build(),
							new ProductDetailsResponseListener() {
						@Override
						public void onProductDetailsResponse(BillingResult detailsResult, QueryProductDetailsResult details) {
							List<ProductDetails> productDetailsList = details.getProductDetailsList();
							if (productDetailsList == null) {
								// The inventory is published before the listener runs, so the
								// listener can read it through the inventory getters.
								inventory = inv;
								listener.onQueryInventoryFinished(inventoryResult, checkLogged);
								return;
							}

							for (ProductDetails skd : productDetailsList) {
								inv.addSkuDetails(skd);
								logDebug("Tuner Buy purchase response  ske = " + skd.toString() );
							}

							// In-app purchases are added to the same inv, and again only validly
							// signed ones are kept.
							QueryPurchasesParams purchasesQuery = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
							billingClient.queryPurchasesAsync(purchasesQuery, (purchasesResult, inAppPurchases) -> {
								if (inAppPurchases != null) {
									for (Object p : inAppPurchases) {
										if (hasValidSignature((Purchase) p)) {
											inv.addPurchase((Purchase) p);
										}
									}
								}
								inventory = inv;
								listener.onQueryInventoryFinished(inventoryResult, checkLogged);
							});
						}

					});
				}                
			else {
				// Other builds publish the inventory straight away, with the details and purchases
				// of one product type.
				inventory = inv;
				listener.onQueryInventoryFinished(inventoryResult, checkLogged);
			}				
	}

	/**
	 * Linear search that returns the first entry with an equal productId, or null when none
	 * matches.
	 */
	public ProductOfferId GetOfferIdForProductId(String productId, List<ProductOfferId> queryProductsList) {
		for(ProductOfferId offer : queryProductsList ) {
			if( offer.productId.equals(productId)) {
				return offer;
			}
		}
		return null;
	}

	/**
	 * Two passes. The first returns the offer token of the first entry where every non-null id on
	 * offer equals the matching field (offerId, basePlanId). The second is a fallback: it takes the
	 * entry with the same base plan and no offer id. For example, an offer
	 * with basePlanId "monthly" and offerId "intro" gets the "intro" entry if there is one,
	 * otherwise the plain "monthly" entry. offer must be non-null whenever the product has
	 * subscription offers.
	 */
	public String GetOfferToken(ProductDetails skud,  ProductOfferId offer) {
		// Products with no subscription offers, such as one-time products, give null.
		if(skud.getSubscriptionOfferDetails() != null) {
			for(Object o : skud.getSubscriptionOfferDetails()) {
				ProductDetails.SubscriptionOfferDetails to = (ProductDetails.SubscriptionOfferDetails) o;
				if( (offer.offerId == null || offer.offerId.equals(to.getOfferId()) ) && (offer.basePlanId == null || offer.basePlanId.equals( to.getBasePlanId())) ) {
					return to.getOfferToken();
				}
			}

			// Used only if the first pass found nothing.
			for(Object o : skud.getSubscriptionOfferDetails()) {
				ProductDetails.SubscriptionOfferDetails to = (ProductDetails.SubscriptionOfferDetails) o;
				if( (offer.basePlanId == null || offer.basePlanId.equals( to.getBasePlanId())) && to.getOfferId() == null ) {
					return to.getOfferToken();
				}
			}
		}
		return null;
	}

	/**
	 Wraps each product id in a ProductOfferId without offer or base plan.
	 */
	public List<ProductOfferId> GetProductOfferListFromSkus(List<String> moreSkus) {
		
		// Each entry has a null offerId and basePlanId, so GetOfferToken given such an entry
		// returns the first offer listed in the first pass.
		List<ProductOfferId> queryProductsList = new ArrayList<ProductOfferId>();
		for(String strProd : moreSkus) {
			ProductOfferId off = new ProductOfferId();
			off.productId = strProd;
			queryProductsList.add(off);
		}

		return queryProductsList;
	}

	/**
	 * Every entry gets the same product type, so a mixed request needs separate calls. Null is
	 * returned after one of the caught errors, and callers treat that as "stop quietly".
	 */
	public QueryProductDetailsParams.Builder GetProductsListFromSkus(List<ProductOfferId> queryProductsList, String product_type) {
		try {
			QueryProductDetailsParams.Builder productQueryList = QueryProductDetailsParams.newBuilder();
			ArrayList<QueryProductDetailsParams.Product> skuItemList = new ArrayList<>();

			for (ProductOfferId sk : queryProductsList) {
				QueryProductDetailsParams.Product.Builder bnew = QueryProductDetailsParams.Product.newBuilder();
				bnew.setProductType(product_type);
				bnew.setProductId(sk.productId);

				skuItemList.add(bnew.build());
			}
			productQueryList.setProductList(skuItemList);
			return productQueryList;
		} catch (NullPointerException e) {
			nTrackLog.i(TAG, "NullPointerException in GetProductsListFromSkus");
		} catch (ExceptionInInitializerError e) {
			nTrackLog.i(TAG, "ExceptionInInitializerError in GetProductsListFromSkus");
		} catch (NoClassDefFoundError e) {
			nTrackLog.i(TAG, "NoClassDefFoundError in GetProductsListFromSkus");
		}
		return null;
	}

	/**
	 * This class always answers false.
	 */
	@Override
	public boolean PurchaseIsAmazon(Purchase currPurch) { return false;	}

	/**
	 * Acknowledges the purchase; success reaches mPurchaseListener only after the acknowledgement
	 * succeeds, and failure is only logged.
	 */
	public void DoAcknowledgePurchase(final Purchase currPurch) {
		final Purchase purch = currPurch;

		String token = currPurch.getPurchaseToken();

			AcknowledgePurchaseResponseListener acknpurch = br -> {
				if (br.getResponseCode() == 0) {
					if (mPurchaseListener != null) {
						mPurchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purch);
					}
				} else {
					logDebug("Failed purchase acknowledge: " + Integer.toString(br.getResponseCode()) + br.getDebugMessage());
				}
			};

			// AcknowledgePurchaseParams.Builder.build() refuses a missing token.
			AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();

			billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknpurch);
	}

	/**
	 * Called for each purchase from a successful purchase update; it verifies, then acknowledges.
	 */
	public void handlePurchase(Purchase purchase) {

				logDebug("Successful resultcode from purchase activity.");
				logDebug("Orderid: " + purchase.getOrderId());
				logDebug("Data signature: " + purchase.getSignature());
				logDebug("Token: " + purchase.getPurchaseToken());
				logDebug("Expected item type: " + mPurchasingItemType);

				String sku = PurchaseManagerCommon.GetSkuForPurchase(purchase);

				// A missing sku is only logged; verification still runs, and the sku appears as
				// null in its messages.
				if(sku == null) {
					logError("Purchase missing sku");
				}

				// A bad signature is reported as -1003 together with the purchase, and the
				// purchase is not acknowledged.
				if (!Security.verifyPurchase(mSignatureBase64, purchase.getOriginalJson(),
						purchase.getSignature())) {
					logError("Purchase signature verification FAILED for sku " + sku);
					IabResult result = new IabResult(-1003, "Signature verification failed for sku " + sku);
					if (mPurchaseListener != null) {
						mPurchaseListener.onIabPurchaseFinished(result, purchase);
					}
					return;
				}
				logDebug("Purchase signature successfully verified.");

				// Success is reported from the acknowledgement callback, not here.
				DoAcknowledgePurchase( purchase);
			}
}
