// Stand-in for the ad SDK's UpdatePointsNotifier (cn.dravimex.apps): receives the user's points total.
package cn.dravimex.apps;

public interface UpdatePointsNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
