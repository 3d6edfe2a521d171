// Stand-in for Firebase's Unity messaging activity: in this project it adds nothing to Unity's.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
