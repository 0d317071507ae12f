package com.taltabex.studio.pro;

import com.taltabex.studio.PurchaseManagerStudio;

/**
 * Purchase manager of the Pro edition. Its levels and in-app products are bought and checked as
 * in the demo edition.
 */
public class PurchaseManagerStudioPro extends PurchaseManagerStudio {
    public PurchaseManagerStudioPro() {}
}
