package com.torvavia.erp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.erp.offline.AccountingCalc
import com.torvavia.erp.offline.VoucherRow

/** A day-book card's content: type and number, date and party, amount and sync state. */
@Composable
internal fun DayBookRowContent(row: VoucherRow) {
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("${row.voucherType} ${row.voucherNo}".trim(), fontWeight = FontWeight.SemiBold)
            Text(AccountingCalc.inr(row.amount), fontWeight = FontWeight.SemiBold)
        }
        Text(listOf(row.date, row.party, row.narration).filter { it.isNotBlank() }.joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        Text(row.syncLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}

/** One statement line: the name, and the amount in Indian grouping. */
@Composable
internal fun StmtRow(name: String, amount: Double) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(name)
        Text(AccountingCalc.inr(amount))
    }
}
