package dialogs;

// Callback of GenericSuccessFailDialog; status tells whether the dialog reported a success
public abstract class GenericFailSuccessDialogCallback {

    private boolean status = false;

    public abstract void onStart();

    public abstract void onCompletion();

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
