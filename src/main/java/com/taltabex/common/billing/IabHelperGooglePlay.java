package com.taltabex.common.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams$Builder;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.b;
import com.android.billingclient.api.c;
import com.taltabex.common.CommonUtilities;
import com.taltabex.common.PurchaseManagerCommon;
import com.taltabex.common.nTrackLog;

import java.util.ArrayList;
import java.util.List;

import unnamed.AcknowledgeListener;
import unnamed.AcknowledgeParams;
import unnamed.ArgumentChecks;
import unnamed.BillingConnectionListener;
import unnamed.BillingOptions;
import unnamed.ClientBuilder;
import unnamed.ConsumeListener;
import unnamed.ExtendedBillingClient;
import unnamed.ListHelper;
import unnamed.ParamsBuilder;
import unnamed.ProductDetailsListener;
import unnamed.ProductDetailsQuery;
import unnamed.ProductParams;
import unnamed.ProductQueryBuilder;
import unnamed.PurchasesListener;
import unnamed.SplashHelper;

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
     * Keeps the setup listener from hearing of a failure more than once.
     */
    boolean mSetupFailureReported = false;

    /**
     * Stays null until an inventory query finishes. The getters that dereference it directly need
     * IsInventoryInitialized first; the others fall back to empty lists or false.
     */
    Inventory inventory = null;

	@Override
	public void DoStartSetup(final Activity activity, final OnIabSetupFinishedListener listener, final OnIabPurchaseFinishedListener tmpPurchaseListener) {

		ClientBuilder purchBuilder = new ClientBuilder(activity);
		purchBuilder.pendingPurchasesParams = new BillingOptions(15);
		purchBuilder.enabled = true;
		// Every update ends in mPurchaseListener. Successful purchases reach it only through
		// handlePurchase, after signature verification and acknowledgement.
		purchBuilder.purchasesListener = new PurchasesListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
			
			// A zero result with a null list matches no branch below except the last one, so it
			// reports -1006.
			if (result.a == 0 && purchases != null ) {
                for (Purchase purchase : purchases) {
					handlePurchase(purchase);
				} 
            } else if (result.a == 1) {
				IabResult res = new IabResult(-1005, "User canceled.");
				if (mPurchaseListener != null) {
					mPurchaseListener.onIabPurchaseFinished(res, null);
				}
            } 
			else if( result.a == 4 ) {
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

		if (activity == null) {
			SplashHelper.throwIllegalArgument("Please provide a valid Context.");
			return;
		}
		if (purchBuilder.purchasesListener == null) {
			SplashHelper.throwIllegalArgument("Please provide a valid listener for purchases updates.");
			return;
		}
		if (purchBuilder.pendingPurchasesParams == null) {
			SplashHelper.throwIllegalArgument("Pending purchases for one-time products must be supported.");
			return;
		}

		// build the billing client from the collected options
		com.android.billingclient.api.a tmpBillingClient;
		if (purchBuilder.purchasesListener != null) {
			if (purchBuilder.useExtendedClient()) {
				tmpBillingClient = new ExtendedBillingClient(purchBuilder.pendingPurchasesParams, activity, purchBuilder.purchasesListener, purchBuilder);
			} else {
				tmpBillingClient = new com.android.billingclient.api.a(purchBuilder.pendingPurchasesParams, activity, purchBuilder.purchasesListener, purchBuilder);
			}
		} else if (purchBuilder.useExtendedClient()) {
			tmpBillingClient = new ExtendedBillingClient(purchBuilder.pendingPurchasesParams, activity, purchBuilder);
		} else {
			tmpBillingClient = new com.android.billingclient.api.a(purchBuilder.pendingPurchasesParams, activity, purchBuilder);
		}
		// The field is set before connecting because the setup callback calls queryPurchases,
		// which goes through billingClient.
		billingClient = tmpBillingClient;

		tmpBillingClient.g(new BillingConnectionListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				
				// Callbacks that arrive after dispose are ignored.
				if (mDisposed) 
					return;
							
				if (billingResult.a != 0) {
					logDebug("Billing setup failed: " + Integer.toString(billingResult.a) + " " + billingResult.c);
					// report the failure only once and only before setup completed
					if (!mSetupDone && !mSetupFailureReported) {
						mSetupFailureReported = true;
						if (listener != null) {
							listener.onIabSetupFinished(new IabResult(billingResult.a, "Billing service unavailable."));
						}
					}
				} else if (!mSetupDone) {
					try {
						nTrackLog.d(TAG, "Billing service connected.");
						queryPurchases();
						mSetupDone = true;
						mSubscriptionsSupported = true;
					} catch(NullPointerException e) {
						if (listener != null) {
							listener.onIabSetupFinished(new IabResult(-1001, "NullPointerException while setting up in-app billing."));
						}
						
						e.printStackTrace();
						return;
					}

					if (listener != null) {
						listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Only logged: mSetupDone stays true and nothing reconnects here.
				logDebug("Billing service disconnected.");
			}
		});
    }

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
		if (inventory != null) 	return inventory.getAllOwnedSkus();
		else 					return new ArrayList<String>();
	}

	@Override
	public List<String> inventoryGetAllSkus() {
		if (inventory != null) 	return inventory.getAllSkus();
		else 					return new ArrayList<String>();
	}

	@Override
	public Purchase inventoryGetPurchase( String _productId) {
		return inventory.getPurchase(_productId);
	}

	@Override
	public boolean inventoryHasPurchase(String _productId) {
		if (inventory != null)  return inventory.hasPurchase(_productId);
		else      				return false;
	}

	/**
	 * Disposal or setup-state errors are rethrown as IabException -1010. A null sku returns
	 * without consuming. The listener is notified only on success and only when sendResult is set;
	 * failures are only logged.
	 */
	@Override
	public void consume(final Purchase itemInfo, final boolean sendResult) throws IabException {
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
		if(sku == null) {
            return;
        }
		// A null or empty token throws -1007 before any request is sent.
		if (token == null || token.equals("")) {
			logError("Can't consume " + sku + ". No token.");
			throw new IabException(-1007, "PurchaseInfo is missing token for sku: "
					+ sku + " " + itemInfo);
		}

		logDebug("Consuming sku: " + sku + ", token: " + token);

		String tmpToken = itemInfo.getPurchaseToken();
        if (tmpToken != null) {
            ParamsBuilder consumeParams = new ParamsBuilder(2);
            consumeParams.value = tmpToken;
            billingClient.b(new ConsumeListener() {
                 @Override
                 public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    if (billingResult.a == 0) {
                        logDebug("Successfully consumed sku: " + sku);				
                        if (mPurchaseListener != null && sendResult) {
                            mPurchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), itemInfo);
                        }
                    }
                    else {
                        logDebug("Error consuming consuming sku " + sku + ". " + outToken + " result code: " + Integer.toString(billingResult.a) + " - " + billingResult.c);
                    }
            }
           }, consumeParams);
       } else {
           SplashHelper.throwIllegalArgument("Purchase token must be set");        
    	}          
    }

    /**
     * Prevents overlapping purchase queries. It is cleared when processQueriedPurchases finishes
     * the loop, or when one of the caught errors stops the request.
     */
    boolean querying = false;

	@Override
	public void queryPurchases() {
		// Does nothing until setup has completed or while a previous query is still running.
		if (!mSetupDone || querying) {
			return;
		}

		querying = true;

		try {
			ParamsBuilder purchasesQuery = new ParamsBuilder(3);
			purchasesQuery.value = getPurchaseType();
			billingClient.f(purchasesQuery.build(),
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

    private boolean hasValidSignature(Purchase purchase) {
        if (Security.verifyPurchase(mSignatureBase64, purchase.getOriginalJson(), purchase.getSignature())) {
            return true;
        }
        logError("Purchase signature verification FAILED for sku " + PurchaseManagerCommon.GetSkuForPurchase(purchase));
        return false;
    }

    /**
     * Purchases that fail the signature check are skipped without a callback. Already acknowledged
     * ones are reported at once. The rest are acknowledged first and reported only if that
     * succeeds.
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

                if (token != null) {
                    AcknowledgeListener q = r -> {
                        if (r.a == 0) {
                            if (mPurchaseListener != null) {
                                mPurchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
                            }
                        } else {
                            logDebug("Failed purchase acknowledge on queryPurchases: " + Integer.toString(r.a) + r.c);
                        }
                    };

                    AcknowledgeParams acknowledgePurchaseParams = new AcknowledgeParams(1);
                    acknowledgePurchaseParams.purchaseToken = token;
                    billingClient.a(acknowledgePurchaseParams, q);
                } else {
                    SplashHelper.throwIllegalArgument("Purchase token must be set");
                    return;
                }
            }
        }

        querying = false;
    }

	/**
	 * Only a euro or pound sign at the first or last character is detected. Null, empty and any
	 * other price give "$". For example, "12,99 €" gives "€", "£4.99" gives "£", and "¥500" gives
	 * "$".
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

	@Override
	public void DoQueryInventoryAsync(List<String> moreSkus, final List<String> moreSubscriptionsSkus, final QueryInventoryFinishedListener listener, final boolean checkLogged) {
				final List<String> inAppSkus = moreSkus;
				// The sku list is chosen by purchase type. moreSkus is kept as inAppSkus for the
				// tuner build's follow-up query.
				List<ProductOfferId> queryProductsList = GetProductOfferListFromSkus(IabHelper.isPurchaseTypeInapp() ? moreSkus : moreSubscriptionsSkus);
				QueryProductDetailsParams$Builder productQueryList = GetProductsListFromSkus( queryProductsList, IabHelper.getPurchaseType());

				// A null builder means the request could not be built. The call returns without
				// notifying the listener.
				if(productQueryList == null)
					return;

					billingClient.e( productQueryList.a(), new ProductDetailsListener() {
					@Override
					public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details) {
						List<ProductDetails> skuDetails = details.a ;
						// The inventory field is left untouched and the listener gets the raw
						// response code.
						if (skuDetails == null) {
							listener.onQueryInventoryFinished(new IabResult(result.a, "Failed list of available purchases"), checkLogged);
							return;
						}

						// The reported result carries the product details response code, whatever
						// the later purchases query returns.
						final IabResult res = new IabResult(result.a, "");
						final Inventory inv = new Inventory();

						for (ProductDetails skud : skuDetails) {
							if(skud.h != null) {
								Log.d("Offers", "Product: " + skud.toString() + " num offers: " + Integer.toString(skud.h.size()) );
								for(Object o : skud.h) {
									ProductDetails.SubscriptionOfferDetails offer = (ProductDetails.SubscriptionOfferDetails) o;
									Log.d("Offers", "base plan: " + skud.c + " Offer: " + (offer.b != null ? offer.b : "null"));
								}
							}
							inv.addSkuDetails(skud);

						}
						// then query the owned purchases
						BillingClient tmpBillingClient = billingClient;

						ParamsBuilder purchasesQuery = new ParamsBuilder(3);
						purchasesQuery.value = getPurchaseType();
						tmpBillingClient.f(purchasesQuery.build(),
								(r, list) ->{
							finishInventoryQuery(inv, res, inAppSkus , listener, checkLogged, r, list);

								});
					}
				});
			}

			@Override
			public void DoLaunchPurchaseFlow(final Activity activity, List<ProductOfferId> queryProductsList, boolean subscriptions) {
				// The product type string is passed to the details query for every product.
				final String itemType = subscriptions ? "subs" : "inapp";

				try {
					QueryProductDetailsParams$Builder productQueryList = GetProductsListFromSkus( queryProductsList, itemType);
					if(productQueryList == null)
						return;

					ProductDetailsQuery mLocalParams = productQueryList.a();
					billingClient.e(mLocalParams,
							(ProductDetailsListener)(br, detailsResult) -> {
						List<ProductDetails> list = detailsResult.a;
						// An empty or missing details list ends the flow silently, with no
						// purchase listener callback.
						if (list == null || list.size() == 0) {
							return;
						}

						ArrayList<ProductParams> productDetailsParamsList = new ArrayList<>();

						for (ProductDetails productDetails2 : list) {

							b p = new b();
							p.a = productDetails2;

							// A token from a() is used when present. For "subs" it is always
							// replaced by the matched offer token, and a subscription with no
							// matching offer is left out of the flow.
							if(productDetails2.a() != null) {
								String ts = productDetails2.a().d;
								if(ts != null)
									p.b = ts;
							}

							if (productDetails2.d.equals("subs")) {
								ProductOfferId offer2 = GetOfferIdForProductId(productDetails2.c, queryProductsList);
								String to =  GetOfferToken(productDetails2, offer2);
								if(to == null)
									continue;
								if (TextUtils.isEmpty(to)) {
									SplashHelper.throwIllegalArgument("offerToken can not be empty");
									return;
								}
								p.b = to;
							}

							if (p.a != null) {
								productDetailsParamsList.add(new ProductParams(p));
							} else {
								ArgumentChecks.fail("ProductDetails is required for constructing ProductDetailsParams.");
								return;
							}
						}

						if (productDetailsParamsList.size() > 0) {
							// The activity may have gone away while the details query was running.
							if(activity.isFinishing() || activity.isDestroyed()) {
								logDebug("Activity is finishing/destroyed, cannot launch billing flow");
								return;
							}

							// When this check fails, the purchase listener gets -1006 and no
							// launch is attempted.
							if (!billingClient.c()) {
								logDebug("BillingClient is not ready, cannot launch billing flow");
								IabResult result = new IabResult(-1006, "Billing service not ready.");
								if (mPurchaseListener != null) {
									mPurchaseListener.onIabPurchaseFinished(result, null);
								}
								return;
							}

							// build the billing flow parameters
							ArrayList<ProductParams> flowProducts = new ArrayList<>(productDetailsParamsList);
							boolean noProducts = flowProducts.isEmpty();
							if (noProducts) {
								SplashHelper.throwIllegalArgument("Details of the products must be provided.");
								return;
							}
							for (ProductParams params : flowProducts) {
								if (params == null) {
									SplashHelper.throwIllegalArgument("ProductDetailsParams cannot be null.");
									return;
								}
							}

							c mainBillingFlowParams = new c();
							mainBillingFlowParams.a = !noProducts && !flowProducts.get(0).productDetails.b.optString("packageName").isEmpty();
							boolean hasOldPurchase = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null);
							boolean noExternalTransactionId = TextUtils.isEmpty(null);
							if (hasOldPurchase && !noExternalTransactionId) {
								SplashHelper.throwIllegalArgument("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
								return;
							}
							mainBillingFlowParams.b = new BillingOptions(12);
							mainBillingFlowParams.d = new ArrayList<>();
							mainBillingFlowParams.c = ListHelper.copyOf(flowProducts);

							try {
								// Either a nonzero result or an exception becomes -1006 for the
								// purchase listener. The purchase outcome itself arrives later
								// through onPurchasesUpdated.
								BillingResult billingResult = billingClient.d(activity, mainBillingFlowParams);

								if (billingResult.a != 0) {
									logDebug("launchBillingFlow failed: " + billingResult.c);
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

	private void finishInventoryQuery(final Inventory inv,  IabResult result, List<String> inAppSkus, final QueryInventoryFinishedListener listener, final boolean checkLogged, BillingResult r, List<Purchase> purchasesList) {
          // Purchases with an invalid signature are left out of the inventory.
          if ( purchasesList != null) {
                for (Purchase p : purchasesList) {
                    if (hasValidSignature(p)) {
                        inv.addPurchase(p);
                    }
                }
            }

            final IabResult inventoryResult = (inv == null && !result.isFailure()) ? new IabResult(6, "Null inventory") : result;

			// These builds also fetch the one-time product details and the "inapp" purchases
			// before reporting. The inventory field is assigned only right before the listener
			// call, so IsInventoryInitialized stays false until every query has finished.
			if(CommonUtilities.IsStudioDemoStatic() || CommonUtilities.IsTunerStatic()) {
				// these builds also load the one-time product details before reporting
				List<String> skuList = new ArrayList<String> ();
				if( CommonUtilities.IsStudioDemoStatic()) {
					skuList.add("ntrack_studio_pro_onetime");
				}
				else if( CommonUtilities.IsTunerStatic()) {
					skuList.addAll(inAppSkus);
				}

				List<ProductOfferId> queryProductsList = GetProductOfferListFromSkus(skuList);
				QueryProductDetailsParams$Builder productQueryList= GetProductsListFromSkus( queryProductsList, "inapp");
				// The listener is not notified and the inventory field is not set on this path.
				if(productQueryList == null)
					return;

					billingClient.e( productQueryList.a(),
							new ProductDetailsListener() {
						@Override
						public void onProductDetailsResponse(BillingResult detailsResult, QueryProductDetailsResult details) {
							List<ProductDetails> productDetailsList = details.a;
							// With no one-time details, the inventory built so far is published as
							// it is.
							if (productDetailsList == null) {
								inventory = inv;
								listener.onQueryInventoryFinished(inventoryResult, checkLogged);
								return;
							}

							for (ProductDetails skd : productDetailsList) {
								inv.addSkuDetails(skd);
								logDebug("Tuner Buy purchase response  ske = " + skd.toString() );
							}

							ParamsBuilder purchasesQuery = new ParamsBuilder(3);
							purchasesQuery.value = "inapp";
							billingClient.f(purchasesQuery.build(), (purchasesResult, inAppPurchases) -> {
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
				inventory = inv;
				listener.onQueryInventoryFinished(inventoryResult, checkLogged);
			}				
	}

	/**
	 * Returns the first entry with an equal productId, or null.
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
	 * Two passes. The first returns the c of the first entry where every non-null id on offer
	 * equals the matching field (offerId against b, basePlanId against a). The second is a
	 * fallback: it takes the entry with the same base plan whose b is null. For example, an offer
	 * with basePlanId "monthly" and offerId "intro" gets the "intro" entry if there is one,
	 * otherwise the plain "monthly" entry. offer must be non-null whenever skud.h is non-null.
	 */
	public String GetOfferToken(ProductDetails skud,  ProductOfferId offer) {
		if(skud.h != null) {
			for(Object o : skud.h) {
				ProductDetails.SubscriptionOfferDetails to = (ProductDetails.SubscriptionOfferDetails) o;
				if( (offer.offerId == null || offer.offerId.equals(to.b) ) && (offer.basePlanId == null || offer.basePlanId.equals( to.a)) ) {
					return to.c;
				}
			}

			for(Object o : skud.h) {
				ProductDetails.SubscriptionOfferDetails to = (ProductDetails.SubscriptionOfferDetails) o;
				if( (offer.basePlanId == null || offer.basePlanId.equals( to.a)) && to.b == null ) {
					return to.c;
				}
			}
		}
		return null;
	}

	/**
	 Wraps each product id in a ProductOfferId without offer or base plan.
	 */
	public List<ProductOfferId> GetProductOfferListFromSkus(List<String> moreSkus) {
		
		List<ProductOfferId> queryProductsList = new ArrayList<ProductOfferId>();
		for(String strProd : moreSkus) {
			ProductOfferId off = new ProductOfferId();
			off.productId = strProd;
			queryProductsList.add(off);
		}

		return queryProductsList;
	}

	/**
	 * All products in the query share product_type. On the caught errors it returns null, which
	 * every caller treats as a reason to stop.
	 */
	public QueryProductDetailsParams$Builder GetProductsListFromSkus(List<ProductOfferId> queryProductsList, String product_type) {
		try {
			QueryProductDetailsParams$Builder productQueryList = new QueryProductDetailsParams$Builder();
			ArrayList skuItemList = new ArrayList<>();

			for (ProductOfferId sk : queryProductsList) {
				ProductQueryBuilder bnew = new ProductQueryBuilder();
				bnew.productType = product_type;
				bnew.productId = sk.productId;

				skuItemList.add(bnew.build());
			}
			productQueryList.b(skuItemList);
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

	@Override
	public boolean PurchaseIsAmazon(Purchase currPurch) { return false;	}

	/**
	 * The purchase listener is notified only when the acknowledgement succeeds; a failure is only
	 * logged.
	 */
	public void DoAcknowledgePurchase(final Purchase currPurch) {
		final Purchase purch = currPurch;

		String token = currPurch.getPurchaseToken();
		if (token != null) {

			AcknowledgeListener acknpurch = br -> {
				if (br.a == 0) {
					if (mPurchaseListener != null) {
						mPurchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purch);
					}
				} else {
					logDebug("Failed purchase acknowledge: " + Integer.toString(br.a) + br.c);
				}
			};

			AcknowledgeParams acknowledgePurchaseParams = new AcknowledgeParams(1);
			acknowledgePurchaseParams.purchaseToken = token;

			billingClient.a(acknowledgePurchaseParams, acknpurch);
		} else {
			SplashHelper.throwIllegalArgument("Purchase token must be set");
		}
	}

	/**
	 * A missing sku is logged but does not stop processing. A failed signature reports -1003
	 * together with the purchase and skips the acknowledgement.
	 */
	public void handlePurchase(Purchase purchase) {

				logDebug("Successful resultcode from purchase activity.");
				logDebug("Orderid: " + purchase.getOrderId());
				logDebug("Data signature: " + purchase.getSignature());
				logDebug("Token: " + purchase.getPurchaseToken());
				logDebug("Expected item type: " + mPurchasingItemType);

				String sku = PurchaseManagerCommon.GetSkuForPurchase(purchase);

				if(sku == null) {
					logError("Purchase missing sku");
				}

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

				DoAcknowledgePurchase( purchase);
			}
}
