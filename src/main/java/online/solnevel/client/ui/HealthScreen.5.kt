package online.solnevel.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.client.net.ServiceProvider

/**
 * Карточка специалистов.
 *
 * Показывает ФИО, роль, юр-лицо, ИНН, № лицензии и лицензируемые
 * направления. Для врача без медлицензии явно помечает, что медицинских
 * услуг не оказывает.
 */
@Composable
fun ProvidersCard(rows: List<ServiceProvider>) {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // With an empty list no rows are drawn, and the card still shows the hint below.
            rows.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 6.dp)) {
                    InitialsAvatar(p.full_name, size = 36, avatarPath = p.avatar_path)
                    Spacer(Modifier.width(10.dp))
                    // Weight lets the text column take the width left after the avatar and spacer,
                    // so long names and requisites wrap instead of pushing the row wider.
                    Column(Modifier.weight(1f)) {
                        Text(p.full_name, fontWeight = FontWeight.SemiBold)
                        // Пустой role_label заменяется по типу специалиста
                        Text(
                            p.role_label.ifBlank { if (p.specialist_type == "doctor") "Врач" else "Тренер" },
                            fontSize = 12.sp, color = MaterialTheme.colorScheme.outline
                        )
                        // can_practice is checked before the type, so a practising doctor gets
                        // requisites and no warning, and a non-practising trainer gets neither
                        // line.
                        if (p.can_practice) {
                            // Практикующий специалист: показываем юр-лицо и реквизиты/лицензию клиенту
                            val parts = listOf(p.entity, if (p.inn.isNotBlank()) "ИНН ${p.inn}" else "")
                                .filter { it.isNotBlank() }.joinToString(" · ")
                            // Blank parts are dropped before joining, e.g. entity "ООО А" with inn
                            // "123" gives "ООО А · ИНН 123", and a blank inn gives just "ООО А".
                            // If both are blank, the first line is empty.
                            Text(
                                "$parts\n" +
                                    "лицензия ${p.license_number}" + if (p.license_scope.isNotBlank()) " · ${p.license_scope}" else "",
                                fontSize = 12.sp
                            )
                        } else if (p.specialist_type == "doctor") {
                            // Без медлицензии — медуслуг не оказывает
                            Text(
                                "Не оказывает медицинских услуг: только рекомендации по здоровому образу жизни",
                                fontSize = 12.sp, color = Gold
                            )
                        }
                    }
                }
            }
            // The hint is always shown, whatever rows holds.
            Spacer(Modifier.height(Spacing.sm))
            // Подсказка — и пояснение срока согласия
            Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                Text("Во вкладке «Обмен данными» клиент может запросить актуальные медицинские лицензии этих специалистов. Согласие на раскрытие ПДн даётся с указанием срока (30/90/180/365 дней) и автоматически аннулируется по его истечении (ст. 9 ч. 4 152-ФЗ).",
                    modifier = Modifier.padding(10.dp), fontSize = 12.sp)
            }
        }
    }
}
