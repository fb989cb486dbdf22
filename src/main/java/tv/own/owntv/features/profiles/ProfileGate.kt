package tv.own.owntv.features.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.ui.components.OwnTVAvatar
import tv.own.owntv.ui.components.enterFocus
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageText

/**
 * "Who is watching?": one tile per profile and an add tile. A locked profile asks for its PIN;
 * the chosen profile becomes active and the gate session is authenticated with it.
 */
@Composable
fun ProfileGate(
    vm: ProfilesViewModel = koinViewModel(),
    gateSession: ProfileGateSessionViewModel = koinViewModel(),
) {
    val profiles by vm.profiles.collectAsStateWithLifecycle()
    val defaultName = stringResource(R.string.profiles_default_name)
    var asking by remember { mutableStateOf<ProfileEntity?>(null) }
    var wrongPin by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    val enter = { profile: ProfileEntity -> vm.switchTo(profile) { gateSession.authenticate(profile.id) } }
    // Focus enters the gate on its first profile as it opens.
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) { enterFocus(first) }

    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(stringResource(R.string.profiles_gate_title), style = stageText(40, 700), color = StageColors.Text)
        Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
            profiles.forEach { profile ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    StageSurface(
                        { if (profile.pinHash == null) enter(profile) else asking = profile },
                        60.dp,
                        Modifier.size(120.dp).let { if (profile === profiles.first()) it.focusRequester(first) else it },
                        contentAlignment = Alignment.Center,
                    ) { OwnTVAvatar(profile.avatarId, Modifier.size(104.dp), profile.avatarPath) }
                    Text(profile.name, style = stageText(20, 600), color = StageColors.Text)
                }
            }
            StageSurface({ creating = true }, 60.dp, Modifier.size(120.dp), contentAlignment = Alignment.Center) {
                addProfileTileContent(it)
            }
        }
        if (wrongPin) Text(stringResource(R.string.profiles_pin_wrong), style = stageText(18, 600), color = StageColors.Danger)
    }

    asking?.let { profile ->
        PinDialog(
            title = profile.name,
            onSubmit = { pin ->
                wrongPin = !vm.verifyPin(profile, pin)
                if (!wrongPin) enter(profile)
                asking = null
            },
            onDismiss = { asking = null },
        )
    }
    if (creating) {
        ProfileEditorDialog(
            profile = null,
            onSave = { name, avatar, isKids, pin, picture ->
                vm.create(name, avatar, isKids, pin, defaultName, picture)
                creating = false
            },
            onDismiss = { creating = false },
            existingNames = profiles.map { it.name.trim().lowercase() }.toSet(),
        )
    }
}
