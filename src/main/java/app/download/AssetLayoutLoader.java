/*
 * Inflates a view from a compiled layout XML stored under assets/store/ in the application
 * package, through a process-wide singleton that keeps the application context. getInstance must
 * run before inflateAssetView, since the latter reads the static context.
 */
package app.download;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;

import java.io.IOException;

public class AssetLayoutLoader {

    public static Context appContext;
    public static AssetLayoutLoader instance;

    /**
     * Replaces appContext on every call, even when the instance already exists; the double-checked
     * lock guards only the creation of the instance.
     */
    public static AssetLayoutLoader getInstance(Context context){
        appContext = context.getApplicationContext();
        if(instance == null){
            synchronized (AssetLayoutLoader.class){
                if(instance == null){
                    instance = new AssetLayoutLoader();
                }
            }
        }
        return instance;
    }

    public View inflateAssetView( String resName){
        AssetManager asset = appContext.getResources().getAssets();
        try {
            String path = "assets/store/"+resName;
            XmlResourceParser xmlParser = asset.openXmlResourceParser(path);
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null root returns the layout's own root view, with no parent layout params
            // applied.
            View view = inflater.inflate(xmlParser, null);
            xmlParser.close();
            return view;
        }catch (IOException e){
            e.printStackTrace();
        }
        // Reached only after the asset fails to open or read, so callers get null in that case.
        return null;
    }

}
