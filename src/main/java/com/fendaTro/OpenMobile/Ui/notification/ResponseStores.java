/*
 * Saves and replays the user's answers to notifications in two SharedPreferences files, one for
 * agreements and one for do-not-ask-again choices. Dialogs write the selected button's
 * ResponseType name under the key built from ResponseKey. findStoredResponse reads that key back
 * and returns the builder's first button of that type. Only the two known store names can be
 * opened through getResponseStore.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.notification.Button2.ResponseType;

public class ResponseStores {
    static Button2 findStoredResponse(NotificationBuilder nb) {
        // The agreements store is checked first, so if both stores hold an answer for the same
        // key, the agreement answer is used.
        SharedPrefsResponseStore ResponseStoreNames[] = {
                new SharedPrefsResponseStore("AgreementsStore"),
                new SharedPrefsResponseStore("DonotAskAgainStore")
        };

        ResponseType responseType = ResponseType.Uninitialized;
        for (SharedPrefsResponseStore store : ResponseStoreNames) {
            responseType = store.readResponse(nb);
            if (ResponseType.Uninitialized != responseType) {
                break;
            }
        }

        // If a type is stored but no button has that type, null is returned, the same as when
        // nothing is stored.
        if (ResponseType.Uninitialized != responseType) {
            for (Button2 button : nb.getButtons()) {
                if (button.getType() == responseType) {
                    return button;
                }
            }
        }
        return null;
    }
    static boolean isStoreName(String storeName){
        // The comparison is exact and case-sensitive; any other name, or null, gives no store.
        if((storeName != null) && ((storeName.compareTo("DonotAskAgainStore") == 0) || (storeName.compareTo("AgreementsStore") == 0))){
            return true;
        }else{
            return false;
        }
    }
    public static SharedPrefsResponseStore getResponseStore(String storeName){
        if(isStoreName(storeName)) return new SharedPrefsResponseStore(storeName);
        return null;
    }

     public static class SharedPrefsResponseStore {

        private String storeName = null;

        /**
         * Private, so stores come only from getResponseStore or findStoredResponse.
         */
        private SharedPrefsResponseStore(String storeName) {
            this.storeName = storeName;
        }

        /**
         * Each call fetches the named preferences file in private mode; the store caches nothing.
         */
        private SharedPreferences getPreferences() {
            SharedPreferences preferences = App.getContext().getSharedPreferences(storeName,
                    Context.MODE_PRIVATE);

            return preferences;
        }

        private ResponseType readResponse(NotificationBuilder nb) {
            ResponseKey responseKey = nb.getResponseKey();
            SharedPreferences preferences = getPreferences();

            // A missing key yields "Uninitialized", which means no answer; valueOf throws
            // IllegalArgumentException for a stored value that is not a ResponseType name.
            String responseType = preferences.getString(responseKey.getKey(),
                    ResponseType.Uninitialized.toString());

            return ResponseType.valueOf(responseType);
        }

        /**
         * A null button writes nothing and returns false. Otherwise commit writes synchronously
         * and returns whether the write succeeded.
         */
        boolean writeResponse(ResponseKey key, Button2 button) {
            boolean result = false;
            if (button != null) {
                SharedPreferences preferences = getPreferences();
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString(key.getKey(), button.getType().toString());
                result = editor.commit();
            }
            return result;
        }

        /**
         * Clears every response in this store, not just one key.
         */
        public void deleteStoredResponse() {

            SharedPreferences.Editor editor = getPreferences().edit();
            editor.clear();
            editor.commit();
        }
    }
}
