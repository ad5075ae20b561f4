/*
 * Declares a callback that hands out a contract list and takes new quote lines for one list
 * position.
 */
package quavaro.hangqing.future;

import java.util.List;

public interface IServiceCallback {
    List<Contract> getContracts();
    void onDataChange(List<String> newContract, int index);
}
