// Stand-in for the ad SDK's AdListener (cn.dravimex.apps): told when the ad bar is closed from its page.
package cn.dravimex.apps;

public interface AdListener {
    void onAdClosed();
}
