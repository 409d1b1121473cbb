// Stand-in for the search callback of the scut.carson_ho.searchview library (not served by any registry).
package scut.carson_ho.searchview;

public interface ICallBack {
    void searchAciton(String string);
}
