// Stand-in for the back callback of the scut.carson_ho.searchview library (not served by any registry).
package scut.carson_ho.searchview;

public interface bCallBack {
    void backAciton();
}
