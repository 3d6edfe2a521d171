/*
 * Keeps one static deep-link listener and, on initialise, hands it the link that launched the app,
 * read from DeepLinkStore, then clears that stored link so it is delivered once.
 */
package com.priterex.android.essentialkit.features.deeplinkservices;

import android.content.Context;

import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.utilities.Logger;

public class DeepLinkServices implements IFeature
{
    private Context                     context;
    /**
     * Static, so it is shared by every instance, and each initialise call replaces it.
     */
    public static IDeepLinkServices.IDeepLinkRequestListener deepLinkListener;

    
    public DeepLinkServices( Context context)
    {
        this.context = context;
    }

    public void initialise( IDeepLinkServices.IDeepLinkRequestListener listener)
    {
        deepLinkListener = listener;

        // Check if the application was launched through a deep link.
        String launchDeepLink = DeepLinkStore.getLaunchDeepLink( context);
        // The listener is called directly here, so it must be non-null whenever a launch link was
        // stored.
        if( launchDeepLink != null){
            Logger.debug("Found one deeplink which launch this application : " + launchDeepLink);
            listener.onOpen( launchDeepLink);

            // Delete value so late listener registrations won't get deeplink.
            DeepLinkStore.deleteLaunchDeepLink( context);
        }
    }

    @Override
    public String getFeatureName() 
    {
        return "Deep link services";
    } 

    public boolean canHandleUrlSchemeLink(String url)
    {
      // Returns false for every url, including null.
      return false;
    }

    public boolean canHandleUniversalLink( String url)
    {
        return false;
    }

}
