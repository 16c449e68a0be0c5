package br.com.alratec.octopus;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * @description Recebe a mensagem do GCM (extras de texto "title", "message" e, vinda de uma conversa,
 * "thread") e a repassa no broadcast ordenado br.com.alratec.octopus.NOTIFICATION com o long "thread"
 * (0 fora de conversa). A conversa aberta o interrompe (prioridade 100); senão ele chega ao
 * NotificationReceiver (prioridade 0).
 */
public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent notification = new Intent("br.com.alratec.octopus.NOTIFICATION");
        notification.putExtras(intent);
        String thread = intent.getStringExtra("thread");
        notification.putExtra("thread", thread == null ? 0 : Long.parseLong(thread));
        context.sendOrderedBroadcast(notification, null);
    }

    /**
     * @description Mostra a notificação da mensagem que nenhuma tela aberta tratou; ela abre o aplicativo
     * pela tela inicial (LoginActivity), que segue para a MainActivity quando há sessão
     */
    public static class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            PendingIntent open = PendingIntent.getActivity(context, 0, launch, 0);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify((int) intent.getLongExtra("thread", 0), new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("message"))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        }
    }
}
