// Stand-in for the BungeeCord proxy, which no registry serves: enables ./plugins, runs stdin lines as console commands.
import static org.mockito.Mockito.*;

import java.io.File;
import java.util.Scanner;
import java.util.logging.Logger;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.plugin.*;

public class BungeeProxyStandIn {
    public static void main(String[] args) {
        // Every ProxyServer method other than the three stubbed below returns a Mockito default or
        // deep mock, unlike a running BungeeCord proxy.
        ProxyServer proxy = mock(ProxyServer.class, RETURNS_DEEP_STUBS);
        PluginManager manager = new PluginManager(proxy);
        when(proxy.getLogger()).thenReturn(Logger.getGlobal());
        when(proxy.getPluginsFolder()).thenReturn(new File("plugins"));
        when(proxy.getPluginManager()).thenReturn(manager);
        ProxyServer.setInstance(proxy);
        manager.detectPlugins(proxy.getPluginsFolder());
        manager.loadPlugins();
        manager.enablePlugins();
        CommandSender console = mock(CommandSender.class, call -> switch (call.getMethod().getName()) {
            case "sendMessage" -> {
                System.out.println(BaseComponent.toPlainText((BaseComponent[]) call.getRawArguments()[0]));
                yield null;
            }
            case "hasPermission" -> true;
            default -> RETURNS_DEFAULTS.answer(call);
        });
        for (Scanner input = new Scanner(System.in); input.hasNextLine(); ) {
            manager.dispatchCommand(console, input.nextLine());
        }
        manager.getPlugins().forEach(Plugin::onDisable);
    }
}
