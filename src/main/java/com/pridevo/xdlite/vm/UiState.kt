package com.pridevo.xdlite.vm

import com.pridevo.xdlite.api.AuthApi
import com.pridevo.xdlite.api.Order
import com.pridevo.xdlite.api.PayChannel
import com.pridevo.xdlite.api.Terminal
import com.pridevo.xdlite.api.Wallet
import com.pridevo.xdlite.data.Repo
import com.pridevo.xdlite.session.SessionController

/** UI 状态。 */
data class UiState(
    val loggedIn: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
    // 账户
    val phone: String = "",
    val alias: String = "",
    val uid: Int = 0,
    val wallet: Wallet? = null,
    val summary: Repo.Summary? = null,
    val orders: List<Order> = emptyList(),
    // 附近
    val terminals: List<Terminal> = emptyList(),
    val terminalsLoaded: Boolean = false,
    // token 到期时间
    val tokenExpireAt: Long? = null,
    // 蓝牙会话
    val sessionOpen: Boolean = false,
    val sessionLabel: String = "",
    val nearbyMacs: Set<String> = emptySet(),
    val scanning: Boolean = false,
    val onlyNearby: Boolean = true,
    val favorites: Set<String> = emptySet(),
    // 登录
    val captcha: AuthApi.Captcha? = null,
    val loginBusy: Boolean = false,
    // 选中终端 & 支付
    val selected: Terminal? = null,
    /** 最近一笔结账结果；null=无 */
    val lastClose: SessionController.CloseResult? = null,
    val pending: List<Order> = emptyList(),
    val payChannels: List<PayChannel> = emptyList(),
    val paying: Boolean = false,
    val reporting: Boolean = false,
    // 价格（每脉冲毫升数）
    val mlPerPulse: Double = 7.0,
    val mlPerPulseShower: Double = 30.0
)
