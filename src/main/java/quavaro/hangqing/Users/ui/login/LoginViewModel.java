/*
 * An empty ViewModel whose constructor ignores the Singleton it is given.
 */
package quavaro.hangqing.Users.ui.login;

import androidx.lifecycle.ViewModel;

import quavaro.hangqing.instance.Singleton;

public class LoginViewModel extends ViewModel {

    LoginViewModel(Singleton singleton) {
    }

}
