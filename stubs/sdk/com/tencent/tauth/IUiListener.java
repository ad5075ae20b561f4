// Stand-in for the QQ sign-in SDK com.tencent.tauth (not rebuilt): the sign-in's answer.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
