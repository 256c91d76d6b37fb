/*
 * Lists, for each way of reaching the home machine, the ordered setup steps run by hand there,
 * each a key plus shell command strings. All three scenarios first install the SSH server and
 * switch to key-only login, and later disable sleep and install Claude Code. They differ in how
 * the machine is exposed: through Tailscale, through a forwarded public address hardened on
 * another port, or through a reverse tunnel via a VPS.
 */
package pro.zalvidor.claudectl.homepc

/**
 * The steps to run on the home Ubuntu box for each reachability scenario.
 */
object HomePcSetup {

    enum class Scenario { TAILSCALE, DDNS, VPS }

    data class Step(val key: String, val commands: List<String>)

    fun steps(scenario: Scenario): List<Step> = when (scenario) {
        Scenario.TAILSCALE -> listOf(SSH_SERVER, KEYS_ONLY, TAILSCALE, SSH_ON_TAILNET_ONLY, NO_SLEEP, CLAUDE_CODE, PHONE_TAILSCALE)
        Scenario.DDNS      -> listOf(SSH_SERVER, KEYS_ONLY, DDNS_HARDEN, DDNS_ROUTER, NO_SLEEP, CLAUDE_CODE)
        Scenario.VPS       -> listOf(SSH_SERVER, KEYS_ONLY, VPS_TUNNEL, NO_SLEEP, CLAUDE_CODE)
    }

    /** Stands in for the app's public key inside the commands. */
    const val PUBLIC_KEY_PLACEHOLDER = "<PUBLIC KEY FROM THE APP>"

    private val SSH_SERVER = Step(
        "ssh_server",
        listOf(
            "sudo apt update && sudo apt install -y openssh-server tmux",
            "sudo systemctl enable --now ssh",
        )
    )

    /**
     * The key is appended before password and keyboard-interactive login are turned off, so key
     * login still works once sshd restarts.
     */
    private val KEYS_ONLY = Step(
        "keys_only",
        listOf(
            "mkdir -p ~/.ssh && chmod 700 ~/.ssh && echo '$PUBLIC_KEY_PLACEHOLDER' >> ~/.ssh/authorized_keys && chmod 600 ~/.ssh/authorized_keys",
            "printf 'PasswordAuthentication no\\nKbdInteractiveAuthentication no\\n' | sudo tee /etc/ssh/sshd_config.d/10-claudectl.conf >/dev/null && sudo systemctl restart ssh",
        )
    )

    /**
     * The last command prints the machine's IPv4 address on the tailnet.
     */
    private val TAILSCALE = Step(
        "tailscale",
        listOf(
            "curl -fsSL https://tailscale.com/install.sh | sh",
            "sudo tailscale up",
            "tailscale ip -4",
        )
    )

    /**
     * ufw matches rules in order, so the allow on tailscale0 wins and port 22 stays open on that
     * interface only.
     */
    private val SSH_ON_TAILNET_ONLY = Step(
        "tailnet_only",
        listOf(
            "sudo ufw allow in on tailscale0 to any port 22 proto tcp",
            "sudo ufw deny 22/tcp && sudo ufw --force enable",
        )
    )

    /**
     * Masking the targets blocks suspend entirely. The sed rewrites HandleLidSwitch, commented or
     * not, so closing a lid is ignored.
     */
    private val NO_SLEEP = Step(
        "no_sleep",
        listOf(
            "sudo systemctl mask sleep.target suspend.target hibernate.target hybrid-sleep.target",
            "sudo sed -i 's/^#\\?HandleLidSwitch=.*/HandleLidSwitch=ignore/' /etc/systemd/logind.conf",
        )
    )

    private val CLAUDE_CODE = Step(
        "claude_code",
        listOf(
            "curl -fsSL https://claude.ai/install.sh | bash",
            "claude",
        )
    )

    // steps without commands
    private val PHONE_TAILSCALE = Step("phone_tailscale", emptyList())

    private val DDNS_ROUTER = Step("ddns_router", emptyList())

    /**
     * This moves sshd to port 2222 with a second drop-in and adds fail2ban, for the scenario where
     * SSH faces a public address.
     */
    private val DDNS_HARDEN = Step(
        "ddns_harden",
        listOf(
            "printf 'Port 2222\\n' | sudo tee /etc/ssh/sshd_config.d/20-port.conf >/dev/null && sudo systemctl restart ssh",
            "sudo apt install -y fail2ban && sudo systemctl enable --now fail2ban",
        )
    )

    /**
     * The quoted 'EOF' heredoc stops shell expansion. With -M 0, autossh uses no monitor port and
     * relies on ServerAlive checks. ExitOnForwardFailure makes a failed -R forward exit, so
     * systemd restarts the tunnel after 10 seconds.
     */
    private val VPS_TUNNEL = Step(
        "vps_tunnel",
        listOf(
            "sudo apt install -y autossh",
            // the home box dials out to the VPS, which forwards its port 2222
            // to this machine's sshd
            """sudo tee /etc/systemd/system/claudectl-tunnel.service >/dev/null <<'EOF'
[Unit]
Description=Reverse SSH tunnel to VPS
After=network-online.target

[Service]
User=<user>
Environment=AUTOSSH_GATETIME=0
ExecStart=/usr/bin/autossh -M 0 -N -o ServerAliveInterval=30 -o ServerAliveCountMax=3 -o ExitOnForwardFailure=yes -R 2222:localhost:22 <vps-user>@<vps-host>
Restart=always
RestartSec=10

[Install]
WantedBy=multi-user.target
EOF""",
            "sudo systemctl daemon-reload && sudo systemctl enable --now claudectl-tunnel",
        )
    )
}
