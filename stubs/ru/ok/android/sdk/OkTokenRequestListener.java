// Stand-in for the Odnoklassniki SDK's token listener (the served ru.ok SDK has another API).
package ru.ok.android.sdk;

public interface OkTokenRequestListener
{
    void onSuccess(String accessToken);

    void onError();

    void onCancel();
}
