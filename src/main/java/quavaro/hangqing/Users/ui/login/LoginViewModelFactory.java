/*
 * Supplies LoginViewModel to ViewModelProvider, built with Singleton.getInstance applied to a new
 * Token.
 */
package quavaro.hangqing.Users.ui.login;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import quavaro.hangqing.instance.Singleton;
import quavaro.hangqing.instance.Token;

public class LoginViewModelFactory implements ViewModelProvider.Factory {
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // This is true for LoginViewModel or any of its supertypes, so asking for ViewModel itself
        // also returns a LoginViewModel; any other class throws.
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {

            return (T) new LoginViewModel(Singleton.getInstance(new Token()));
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }

}
