package com.solreza.homeagent.engine

/**
 * What AndroidBillParser reads out of an e-mail or its PDF. isPayment is false when the text is not
 * a bill or a payment; parsingNote says how the result was reached, or why it was discarded.
 */
data class ParsedBillData(
    val isPayment: Boolean,
    val provider: String,
    val serviceType: String,
    val amount: Double,
    val dueDate: String,
    val invoiceNumber: String? = null,
    val referencePeriod: String? = null,
    val isPaid: Boolean = false,
    val paymentDate: String? = null,
    val rawPdfText: String? = null,
    val parsingNote: String = ""
)
