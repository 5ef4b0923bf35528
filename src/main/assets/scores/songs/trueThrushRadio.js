// Light show score for the Wham City Lights button (placeholder: read by the SDK stand-in).
