// Stands in for the update library's IUpdateDialogFragmentListener (pushlive.lbd.com.updateapp), which no registry serves.
package pushlive.lbd.com.updateapp.listener;

import pushlive.lbd.com.updateapp.UpdateAppBean;

public interface IUpdateDialogFragmentListener {
    /** The user cancelled the (non-constraint) update dialog. */
    void onUpdateNotifyDialogCancel(UpdateAppBean updateApp);
}
