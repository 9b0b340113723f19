/*
 * Maps each action type to its icon drawable from the app resources, returning null for a null
 * type and for PHYSICAL_PRESENCE.
 */
package com.veldevel.UI.Misc;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.veldevel.Common.App;
import com.veldevel.Common.Assertions;
import com.veldevel.R;

public class PubActions {
    public enum Type {
        PHYSICAL_PRESENCE,
        INCOMING_CALL,
        OUTGOING_CALL,
        CHAT,
        NAVIGATE,
        SAVE,
        PHOTO
    };

    public static Drawable getDrawable(Type actionType) {
        Drawable drawable = null;

        if (actionType != null) {
            Context context = App.getContext();
            switch (actionType) {
                // Leaves drawable null, so callers get no icon for this type.
                case PHYSICAL_PRESENCE:
                    break;
                // Incoming and outgoing calls share one icon.
                case INCOMING_CALL:
                case OUTGOING_CALL:
                    drawable = context.getResources().getDrawable(R.drawable.ic_action_call);
                    break;
                case CHAT:
                    drawable = context.getResources().getDrawable(R.drawable.ic_action_chat);
                    break;
                case NAVIGATE:
                    drawable = context.getResources().getDrawable(R.drawable.ic_action_directions);
                    break;
                case SAVE:
                    drawable = context.getResources().getDrawable(R.drawable.ic_action_save);
                    break;
                case PHOTO:
                    drawable = context.getResources().getDrawable(R.drawable.ic_action_camera);
                    break;
                // For a type not listed above, an assertion failure is reported and the done icon
                // is returned as a fallback.
                default:
                    Assertions.failed("Bad action");
                    drawable = context.getResources().getDrawable(R.drawable.ic_action_done);
                    break;
            }
        }
        return drawable;
    }
}
