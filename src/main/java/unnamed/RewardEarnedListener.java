/*
 * When the user earns a rewarded ad's reward, shows a short toast on Main with the reward's
 * amount, a space and its type, such as "1 reward".
 */
package unnamed;

import android.widget.Toast;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import renz.javacodez.vpn.activities.Main;

/** Tells the user what the rewarded ad granted. */
public class RewardEarnedListener implements OnUserEarnedRewardListener {

    private final Main main;

    public RewardEarnedListener(Main main) {
        this.main = main;
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        Toast.makeText(main, rewardItem.getAmount() + " " + rewardItem.getType(), Toast.LENGTH_SHORT).show();
    }
}
