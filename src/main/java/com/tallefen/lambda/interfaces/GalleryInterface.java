/*
 * Declares remote Lambda functions for gallery work, meant to be turned into callable methods by a
 * LambdaInvokerFactory proxy.
 */
package com.tallefen.lambda.interfaces;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;
import com.tallefen.lambda.models.AssetModel;
import com.tallefen.lambda.models.AssetResponseModel;
import com.tallefen.lambda.models.ClipVideoModel;
import com.tallefen.lambda.models.RemoveVideoModel;

/**
 * Lambda functions for gallery operations
 */
public interface GalleryInterface {

    /**
     * The qualifier picks the "master" version or alias of each function. Void methods give the
     * caller nothing back from the function.
     */
    @LambdaFunction(functionName = "clip-video", qualifier = "master")
    void clipVideo(ClipVideoModel params);

    @LambdaFunction(functionName = "delete-video", qualifier = "master")
    void deleteVideos(RemoveVideoModel params);

    @LambdaFunction(functionName = "gen-assets", qualifier = "master")
    AssetResponseModel createAsset(AssetModel params);
}
