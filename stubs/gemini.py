"""Stand-in for Gemini's generateContent as AndroidBillParser calls it; not a language model. It
answers the JSON the prompt asks for, filled by plain rules from the prompt's e-mail/PDF text: the
first amount in euro, the first date (due date), the sender's name as provider, a service type from
keywords, and "pagat"/"addebit" for paid. A text with no amount is not a payment.
"""
import json
import re

SERVICES = [("luce", ("luce", "energia", "elettric")), ("gas", ("gas",)), ("acqua", ("acqua", "idric")),
            ("fibra", ("fibra", "internet", "adsl")), ("telefono", ("telefon", "mobile")), ("rifiuti", ("tari", "rifiuti"))]


def field(prompt, label):
    m = re.search(r"- " + label + r": (.*)", prompt)
    return m.group(1).strip() if m else ""


def analyse(prompt):
    text = prompt.split("Testo estratto (corpo email o PDF):", 1)[-1].split("CRITERI DI ACCETTAZIONE", 1)[0]
    body = field(prompt, "Oggetto") + " " + field(prompt, "Snippet") + " " + text
    amount = re.search(r"(?:€|EUR)\s*(\d+(?:[.,]\d{1,2})?)|(\d+[.,]\d{2})\s*(?:€|EUR)", body)
    amount = float((amount.group(1) or amount.group(2)).replace(",", ".")) if amount else 0.0
    dates = [m if "-" in m else "-".join(reversed(m.split("/"))) for m in re.findall(r"\d{4}-\d{2}-\d{2}|\d{2}/\d{2}/\d{4}", body)]
    sender = field(prompt, "Mittente")
    provider = re.sub(r"\s*<.*>", "", sender).strip().strip('"') or sender.split("@")[-1].split(".")[0].title()
    lower = body.lower()
    service = next((s for s, keys in SERVICES if any(k in lower for k in keys)), "altro")
    paid = "pagat" in lower or "addebit" in lower
    return {"is_payment": amount > 0, "is_utility_bill": amount > 0, "provider": provider, "service_type": service,
            "amount": amount, "due_date": dates[0] if dates else None, "payment_date": dates[-1] if paid and dates else None,
            "is_paid": paid, "invoice_number": None, "reference_period": None,
            "reasoning": "Importo trovato nel testo" if amount > 0 else "Nessun importo nel testo"}


def handle(req):
    if not req.path.endswith(":generateContent") or not req.query.get("key"):
        return 400, {"error": {"code": 400, "message": "API key missing"}}, {}
    prompt = "".join(p.get("text", "") for c in req.json().get("contents", []) for p in c.get("parts", []))
    answer = json.dumps(analyse(prompt))
    return 200, {"candidates": [{"content": {"role": "model", "parts": [{"text": answer}]}, "finishReason": "STOP"}]}, {}
